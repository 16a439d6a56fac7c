/*
 * Records which consent source the game chose and replays it to the AppsFlyer SDK whenever the
 * wrapper is constructed. Each setter writes to storage first and then informs the SDK, so a later
 * start repeats the same choice.
 */
package games.my.mrgs.analytics

import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerLib
import games.my.mrgs.analytics.internal.Storage
import games.my.mrgs.analytics.internal.TCFType

/**
 * The user's consent for AppsFlyer: kept, and given to the AppsFlyer SDK again at each start.
 */
class MRGSAppsFlyer internal constructor(private val storage: Storage) {

    init {
        // With nothing stored, no consent call is made at start. A stored MANUAL type with no
        // stored consent also does nothing.
        when (storage.readTCFType()) {
            TCFType.AUTOMATIC -> AppsFlyerLib.getInstance().enableTCFDataCollection(true)
            TCFType.MANUAL -> storage.readConsent()?.let { AppsFlyerLib.getInstance().setConsentData(it) }
            null -> Unit
        }
    }

    /**
     * The consent platform has collected the user's choice: AppsFlyer reads it from the TCF data.
     */
    fun onCMPConsentCollectionFinished() {
        // Records AUTOMATIC, so the next start enables TCF collection instead of replaying a
        // manual consent.
        storage.write(TCFType.AUTOMATIC)
        AppsFlyerLib.getInstance().enableTCFDataCollection(true)
    }

    /**
     * The game's own consent choice, where no consent platform collects it.
     */
    fun setConsentData(consent: AppsFlyerConsent) {
        storage.write(TCFType.MANUAL, consent)
        AppsFlyerLib.getInstance().setConsentData(consent)
    }
}
