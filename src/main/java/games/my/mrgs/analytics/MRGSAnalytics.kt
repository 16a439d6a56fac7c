/*
 * Lazily created, process-wide holder of the analytics wrappers, using double-checked locking on a
 * volatile field. The AppsFlyer wrapper is built on first access and throws IllegalStateException
 * if the app context is still null then.
 */
package games.my.mrgs.analytics

import games.my.mrgs.MRGService
import games.my.mrgs.analytics.internal.Storage

/**
 * The analytics SDKs the app reports to.
 */
class MRGSAnalytics private constructor() {

    val appsFlyer: MRGSAppsFlyer by lazy {
        MRGSAppsFlyer(Storage(checkNotNull(MRGService.getAppContext()) { "MRGService is not started" }))
    }

    companion object {
        @Volatile
        private var instance: MRGSAnalytics? = null

        @JvmStatic
        fun getInstance(): MRGSAnalytics = instance ?: synchronized(this) {
            instance ?: MRGSAnalytics().also { instance = it }
        }
    }
}
