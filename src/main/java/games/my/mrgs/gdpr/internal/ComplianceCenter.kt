/*
 * Fetches the compliance answer for a project from the backend and stores it through the
 * VersionHandler. It then answers questions about that answer: the current agreement version, the
 * version the player accepted, whether the publisher changed and whether advertising was accepted.
 * Every read goes through the VersionHandler, so these checks see only what has been stored there.
 * Acceptance stores the agreed version, publisher and advertising choice first, then sends an
 * accept event through the GDPREventManager.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HostSwapInterceptor
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.utils.MRGSThreadUtil
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * What the backend says of the player's country and regulations, and what the player accepted.
 * The answer is kept by the VersionHandler; callbacks run on the UI thread.
 */
class ComplianceCenter internal constructor(
    private val versionHandler: VersionHandler,
    private val eventManager: GDPREventManager,
) {

    /**
     * The request runs on a background thread and the result is reported on the UI thread.
     * maxTries goes to the retry interceptor. The answer is stored before the callback runs, so
     * reads made inside the callback already see it. info stays null when parsing fails; error is
     * set on any failure, including one that comes after parsing.
     */
    fun update(
        context: Context,
        projectId: String,
        maxTries: Int = 0,
        callback: ((ComplianceInfo?, Exception?) -> Unit)? = null,
    ) {
        // Only the application context is captured for the background work, so the caller's
        // activity is not held by it.
        val appContext = context.applicationContext
        // Built on the caller's thread, from the API host current at the time of the call.
        val url = MRGServiceImpl.getInstance().host.api("/compliance/$projectId")
        MRGSThreadUtil.invokeInBackground {
            var info: ComplianceInfo? = null
            var error: Exception? = null
            try {
                val client = RestClient.Builder()
                    .addInterceptor(HostSwapInterceptor())
                    .addInterceptor(RetryRequestInterceptor(maxTries))
                    .addInterceptor(HttpLoggingInterceptor())
                    .build()
                val response = client.newCall(HttpRequest.Builder().url(url).get().build()).execute()
                // An unsuccessful status becomes an IOException, so it reaches the callback as an
                // error.
                if (!response.isSuccessful) throw IOException("code: ${response.code()}, message: ${response.message()}")
                // A missing body is parsed as empty text, which JSONObject rejects, so it too ends
                // as an error.
                info = ComplianceInfo(JSONObject(response.body() ?: ""))
                versionHandler.setAgreementVersion(appContext, info)
            } catch (e: Exception) {
                error = e
            }
            if (callback != null) {
                MRGSThreadUtil.runOnUiThread { callback(info, error) }
            }
        }
    }

    fun getLatestComplianceInfo(context: Context): ComplianceInfo? = versionHandler.getLatestCompliance(context)

    /**
     * -1 is what the handler gives when nothing was accepted.
     */
    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean = versionHandler.getAgreedVersion(context) != -1

    /**
     * The backend names a publisher other than the one the player accepted.
     */
    fun hasNewPublisher(context: Context): Boolean {
        // A missing answer or publisher counts as empty, and empty never counts as new.
        val publisher = getLatestComplianceInfo(context)?.publisher.orEmpty()
        return publisher.isNotEmpty() && publisher != versionHandler.getAgreedPublisher(context)
    }

    /**
     * False before any acceptance, so a first showing is not reported as an update. E.g. agreed 3
     * and current 4 gives true; current 3 gives false.
     */
    fun hasNewAgreementVersion(context: Context): Boolean =
        hasAgreementAcceptedAtLeastOnce(context) && getAgreementVersion(context) > getAgreedVersion(context)

    /**
     * Never null: when no answer is stored, it wraps one built from an empty JSON object.
     */
    fun getAgreement(context: Context): MRGSGDPRAgreement =
        Agreement(getLatestComplianceInfo(context) ?: ComplianceInfo(JSONObject()))

    fun isAdvertisingAccepted(context: Context): Boolean = versionHandler.isAdvertisingAccepted(context)

    fun getAgreementVersion(context: Context): Int = versionHandler.getAgreementVersion(context)

    fun getAgreedVersion(context: Context): Int = versionHandler.getAgreedVersion(context)

    fun getAgreementTime(context: Context): Long = versionHandler.getAgreementTime(context)

    fun setAgreedVersion(context: Context, version: Int, publisher: String?, withAdvertising: Boolean) {
        versionHandler.setAgreedVersion(context, version, publisher, withAdvertising)
    }

    /**
     * The three stored values are read anew on each call.
     */
    fun getAcceptedAgreement(context: Context) = MRGSGDPRAcceptedAgreement(
        versionHandler.getAgreedVersion(context),
        versionHandler.getAgreedPublisher(context),
        versionHandler.isAdvertisingAccepted(context),
    )

    /**
     * Records the acceptance of the current agreement as the dialog does, without the dialog.
     */
    fun acceptCurrentAgreement(context: Context, projectId: String, withAdvertising: Boolean) {
        val compliance = getLatestComplianceInfo(context)
        val version = getAgreementVersion(context)
        // Advertising once accepted stays accepted: passing false here keeps an earlier true.
        val advertising = withAdvertising || isAdvertisingAccepted(context)
        // Stored before the event is sent, so the acceptance holds even when sending fails; the
        // event manager keeps an unsent event for a later try.
        setAgreedVersion(context, version, compliance?.publisher, advertising)
        // The country comes from the stored answer, else from the device locale.
        eventManager.sendAcceptAgreementEvent(projectId, version, compliance?.country ?: Locale.getDefault().country, advertising)
    }

    fun reset(context: Context) = versionHandler.reset(context)
}
