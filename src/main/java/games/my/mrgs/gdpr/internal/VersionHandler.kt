/*
 * Persists consent state in the private "mrgsgdpr" SharedPreferences file under two groups of
 * keys. One group holds what the user agreed to: version, publisher and advertising choice. The
 * other holds what the server last reported: ServerVersion, ServerTime, the raw compliance JSON
 * and a GDPR-applies flag. Writes go through apply(), which commits in the background, and reset
 * clears both groups at once.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONException
import org.json.JSONObject

internal class VersionHandler {

    private fun getPrefs(context: Context): SharedPreferences = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)

    fun getAgreedPublisher(context: Context) = getPrefs(context).getString("publisher", "") ?: ""
    /**
     * Returns -1 when no agreement was ever saved.
     */
    fun getAgreedVersion(context: Context)   = getPrefs(context).getInt("version", -1)

    fun getAgreementTime(context: Context): Long {
        try {
            return getPrefs(context).getLong("ServerTime",0)
        } catch (e: Exception) {
            // older installs may have stored the time as an Int
            try {
                return getPrefs(context).getInt("ServerTime",0).toLong()
            } catch (e: Exception) {
            }
        }
        // Returns zero when neither read succeeds.
        return 0
    }

    fun getAgreementVersion(context: Context): Int {
        val prefs = getPrefs(context)
        val version = prefs.getInt("ServerVersion", 1)
        return version
    }

    fun isAdvertisingAccepted(context: Context) = getPrefs(context).getBoolean("advertising", false)

    fun reset(context: Context) = getPrefs(context).edit().clear().apply()

    /**
     * A null publisher or a null advertising choice leaves the stored value as it was, while the
     * version is always overwritten.
     */
    fun setAgreedVersion(context: Context, version: Int, publisher: String?, withAdvertising: Boolean? = null) {
        getPrefs(context).edit().apply {
            putInt("version", version)
            withAdvertising?.also {
                putBoolean("advertising", withAdvertising)
            }
            publisher?.also{
                putString("publisher", publisher)
            }
        }.apply()
    }

    fun setAgreementVersion(context: Context, compliance: ComplianceInfo) {
        val prefs = getPrefs(context)
        // The GDPR flag is written only while the stored value is 0. Once a response sets it to 1
        // it stays 1, whereas a stored 0 is checked again on the next call.
        val isGdprApplies = prefs.getInt("MRGS_gdprApplies", 0)
        val isFirstRequest = isGdprApplies == 0

        prefs.edit().apply {
            putInt("ServerVersion", compliance.agreementVersion)
            putLong("ServerTime", compliance.agreementTime)
            putString("latest_compliance", compliance.originalJson.toString())
            if (isFirstRequest) {
                putInt("MRGS_gdprApplies", if (compliance.isUnderGDPR) 1 else 0)
            }
        }.apply()
    }

    /**
     * Returns null when nothing is stored, when the string is empty or when it is not valid JSON,
     * and logs only in the JSON case.
     */
    fun getLatestCompliance(context: Context) : ComplianceInfo? {
        try {
            val string = getPrefs(context).getString("latest_compliance", null)
            if (string?.isNotEmpty() == true) {
                return ComplianceInfo(JSONObject(string))
            }
        } catch (e: JSONException) {
            Log.e("MRGSGDPR", "Couldn't read latest compliance")
        }

        return null
    }
}
