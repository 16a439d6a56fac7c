/*
 * Forwards Didomi consent decisions to Firebase Analytics and MRGSAnalytics through reflection, so
 * no Firebase or MRGSAnalytics types are referenced at compile time. When Didomi reports a consent
 * change, the global enabled vendor set is mapped to Firebase ConsentStatus values and passed to
 * setConsent as a map keyed by ConsentType constants. When a consent status is received,
 * MRGSAnalytics' AppsFlyer object is told that CMP collection finished and Firebase collection is
 * switched on. Firebase calls run only after enableFirebaseConsentSetting(true), and the flag is
 * read at each event rather than when the class is constructed. Every reflection failure is logged
 * and swallowed.
 */
package games.my.mrgs.didomi.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.internal.MRGSReflection
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.models.UserStatus

/**
 * Serves both as a Didomi EventListener for consent changes and as an MRGSDidomiListener;
 * MRGSDidomiImpl registers it directly and also wraps it in ThirdPartyLibraryInitializerAdapter,
 * which calls onReceiveConsentStatus.
 */
internal class ConsentManager(private val didomi: Didomi) : EventListener(), MRGSDidomiListener {

    /**
     * Starts false, so no Firebase call is made until the owner enables it.
     */
    private var enableFirebaseConsentSetting = false

    override fun consentChanged(event: ConsentChangedEvent) {
        setFirebaseConsent(didomi.userStatus)
    }

    /**
     * Returns the GRANTED or DENIED enum constant, or null when the lookup throws; a null makes
     * setFirebaseConsent drop that consent group from the map.
     */
    private fun getConsentStatus(isGranted: Boolean): Any? {
        return try {
            if (isGranted) {
                MRGSReflection.getEnumValue(CONSENT_STATUS_ENUM, "GRANTED")
            } else {
                MRGSReflection.getEnumValue(CONSENT_STATUS_ENUM, "DENIED")
            }
        } catch (t: Throwable) {
            Log.e("MRGSDidomi", "Couldn't get FirebaseAnalytics.ConsentStatus", t)
            null
        }
    }

    private fun getConsentType(type: String): Any? {
        return try {
            MRGSReflection.getEnumValue(CONSENT_TYPE_ENUM, type)
        } catch (t: Throwable) {
            Log.e("MRGSDidomi", "Couldn't get FirebaseAnalytics.ConsentType", t)
            null
        }
    }

    fun enableFirebaseConsentSetting(isEnabled: Boolean) {
        enableFirebaseConsentSetting = isEnabled
    }

    /**
     * The AppsFlyer notification runs first and catches its own errors, so Firebase collection is
     * still enabled when MRGSAnalytics is absent; that notification is not gated by the Firebase
     * flag.
     */
    override fun onReceiveConsentStatus() {
        didReceiveConsentStatus()
        enableFirebaseAnalyticsCollections()
    }

    private fun setFirebaseConsent(userStatus: UserStatus) {
        if (!enableFirebaseConsentSetting) {
            return
        }

        // Checking all three classes up front lets a build without Firebase exit with a debug log
        // instead of failing inside the later reflective calls.
        if (!MRGSReflection.isClassExists(FIREBASE_ANALYTICS_CLASS) ||
            !MRGSReflection.isClassExists(CONSENT_STATUS_ENUM) ||
            !MRGSReflection.isClassExists(CONSENT_TYPE_ENUM)
        ) {
            Log.d("MRGSDidomi", "Couldn't find all FirebaseAnalytics classes.")
            return
        }

        // Example: if the enabled set contains CONSENT_ADS but not CONSENT_ANALYTICS, the map
        // becomes ANALYTICS_STORAGE to DENIED, and AD_STORAGE, AD_USER_DATA and AD_PERSONALIZATION
        // each to GRANTED.
        val consents = mutableMapOf<Any, Any>()
        // A vendor id missing from the set yields DENIED, not an omitted entry; only a failed
        // reflective lookup omits an entry.
        with(userStatus.vendors.global.enabled) {
            val adsConsent = getConsentStatus(contains(CONSENT_ADS))
            val analyticsConsent = getConsentStatus(contains(CONSENT_ANALYTICS))

            if (analyticsConsent != null) {
                val analyticsType = getConsentType("ANALYTICS_STORAGE")
                if (analyticsType != null) {
                    consents[analyticsType] = analyticsConsent
                }
            }

            // One ads decision is applied to three consent types, and each type is looked up on
            // its own, so a ConsentType constant that cannot be found drops only that key.
            if (adsConsent != null) {
                val adsType = getConsentType("AD_STORAGE")
                val adsUserDataType = getConsentType("AD_USER_DATA")
                val adsPersonalizationType = getConsentType("AD_PERSONALIZATION")

                if (adsType != null) {
                    consents[adsType] = adsConsent
                }
                if (adsUserDataType != null) {
                    consents[adsUserDataType] = adsConsent
                }
                if (adsPersonalizationType != null) {
                    consents[adsPersonalizationType] = adsConsent
                }
            }
        }

        // An empty map means every lookup failed, so setConsent is not called.
        if (consents.isNotEmpty()) {
            try {
                val instance = MRGSReflection.invokeStaticMethodWithResult(
                    FIREBASE_ANALYTICS_CLASS,
                    "getInstance",
                    arrayOf(Context::class.java),
                    MRGService.getAppContext()
                )

                MRGSLog.d("Invoke FirebaseAnalytics set consent method with: $consents")
                MRGSReflection.invokeDynamicMethod(
                    instance,
                    "setConsent",
                    arrayOf(Map::class.java),
                    consents
                )

            } catch (t: Throwable) {

                Log.e("MRGSDidomi", "Couldn't call FirebaseAnalytics#setConsent", t)

            }
        }
    }

    /**
     * Calls getInstance, then getAppsFlyer, then onCMPConsentCollectionFinished; any missing class
     * or method along this chain throws and is only logged.
     */
    private fun didReceiveConsentStatus() {
        try {
            MRGSReflection.invokeDynamicMethod(
                MRGSReflection.invokeDynamicMethod(
                    MRGSReflection.invokeStaticMethodWithResult(
                        MRGS_ANALYTICS_CLASS,
                        "getInstance"
                    ),
                    "getAppsFlyer"
                ),
                "onCMPConsentCollectionFinished"
            )
        } catch (e: Throwable) {
            Log.e("MRGSDidomi", "Couldn't call MRGSAnalytics", e)
        }
    }

    /**
     * Only switches collection on with true; nothing in this class switches it off.
     */
    private fun enableFirebaseAnalyticsCollections() {
        if (!enableFirebaseConsentSetting) {
            return
        }

        try {
            val instance = MRGSReflection.invokeStaticMethodWithResult(
                FIREBASE_ANALYTICS_CLASS,
                "getInstance",
                arrayOf(Context::class.java),
                MRGService.getAppContext(),
            )

            MRGSLog.d("Invoke FirebaseAnalytics setAnalyticsCollectionEnabled with: true")
            MRGSReflection.invokeDynamicMethod(
                instance,
                "setAnalyticsCollectionEnabled",
                arrayOf(Boolean::class.java),
                true
            )
        } catch (t: Throwable) {

            Log.e("MRGSDidomi", "Couldn't call FirebaseAnalytics#setAnalyticsCollectionEnabled", t)

        }
    }

    companion object {
        private const val FIREBASE_ANALYTICS_CLASS = "com.google.firebase.analytics.FirebaseAnalytics"
        /**
         * Nested classes are named with '$' in their binary name, which is how reflection finds
         * them.
         */
        private const val CONSENT_STATUS_ENUM = "$FIREBASE_ANALYTICS_CLASS\$ConsentStatus"
        private const val CONSENT_TYPE_ENUM = "$FIREBASE_ANALYTICS_CLASS\$ConsentType"
        private const val MRGS_ANALYTICS_CLASS = "games.my.mrgs.analytics.MRGSAnalytics"

        // Didomi vendor ids checked for Firebase consent
        private const val CONSENT_ANALYTICS = "c:googleana-4TXnJigR"
        private const val CONSENT_ADS = "google"
    }
}
