/*
 * Caches a TCF type and an optional AppsFlyer consent as one JSON string under a single key in
 * private shared preferences, and rebuilds them from it. write replaces the whole string, while
 * readConsent and readTCFType each parse it afresh and return null when it is absent, empty or
 * unreadable.
 */
package games.my.mrgs.analytics.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.appsflyer.AppsFlyerConsent
import games.my.mrgs.MRGSLog
import org.json.JSONObject

internal class Storage(val context: Context) {

    private fun prefs(): SharedPreferences {
        val sharedPreferencesFilename = "mrgservice.comon.analytics_shared_preferences"
        return context.getSharedPreferences(sharedPreferencesFilename, Context.MODE_PRIVATE)
    }

    /**
     * True even for an empty string, which both read methods treat as no cache.
     */
    fun hasTcfCache(): Boolean = prefs().getString("tcfCache", null) != null

    fun readConsent(): AppsFlyerConsent? {
        val jsonStr = prefs().getString("tcfCache", null)
        if (jsonStr.isNullOrEmpty()) {
            return null
        }
        try {
            val json = JSONObject(jsonStr)
            // A missing flag reads as false, so a cache written without consent, holding only
            // tcfType, yields the non-GDPR consent rather than null.
            if (!json.optBoolean("user_subject_to_gdpr")) {
                return AppsFlyerConsent.forNonGDPRUser()
            } else {
                val dataUsage = json.optBoolean("data_usage")
                val adsPersonalization = json.optBoolean("ads_personalization")

                return AppsFlyerConsent.forGDPRUser(dataUsage, adsPersonalization)
            }
        } catch (e: Exception) {
            MRGSLog.d("MRGSAppsFlyer error, couldn\'t read consent: $e")
        }
        return null
    }

    fun readTCFType(): TCFType? {
        val jsonStr = prefs().getString("tcfCache", null)
        if (jsonStr.isNullOrEmpty()) {
            return null
        }
        try {
            // A missing tcfType gives an empty string, which matches neither value and ends in the
            // logged null.
            return when (val tcfTypeString = JSONObject(jsonStr).optString("tcfType")) {
                TCFType.AUTOMATIC.value -> TCFType.AUTOMATIC
                TCFType.MANUAL.value -> TCFType.MANUAL
                else -> {
                    MRGSLog.d("MRGSAppsFlyer error, unknown tcf type: $tcfTypeString")
                    return null
                }
            }
        } catch (e: Exception) {
            MRGSLog.d("MRGSAppsFlyer error, couldn\'t read tcf type: $e")
        }
        return null
    }

    // The TCF type and the optional consent are cached together as one JSON string
    @JvmOverloads
    fun write(type: TCFType, consent: AppsFlyerConsent? = null) {
        val json = JSONObject()
        json.put("tcfType", type.value)
        if (null != consent) {
            json.put("user_subject_to_gdpr", consent.isUserSubjectToGDPR)
            json.put("data_usage", consent.hasConsentForDataUsage)
            json.put("ads_personalization", consent.hasConsentForAdsPersonalization)
        }

        // Each call overwrites earlier contents, so write(type) alone drops a previously cached
        // consent; edit without commit=true applies the change asynchronously.
        val prefs = prefs()
        prefs.edit {
            putString("tcfCache", json.toString())
        }
    }
}
