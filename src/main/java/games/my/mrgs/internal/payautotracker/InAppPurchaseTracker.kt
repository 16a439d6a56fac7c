/*
 * Posts the device's purchase history to the metrics center each time the billing library's proxy
 * activity shows up. Before tracking can run, initializeBillingWrapper must create and initialize
 * the billing wrapper. trackPurchasesIfAvailable then matches the current activity's class name
 * and moves the work to a background thread. There, trackPurchases checks the remote config and
 * reports each history item as a separate event.
 */
package games.my.mrgs.internal.payautotracker

import android.app.Activity
import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.metrics.MetricsCenter
import games.my.mrgs.utils.MRGSThreadUtil

internal class InAppPurchaseTracker private constructor() {
    private var billingClientWrapper: InAppGoogleBillingClientWrapper? = null

    private fun sendPurchaseRequest(item: InAppHistoryPurchase) {
        MetricsCenter.getInstance().addHistoryPurchaseEvent(item)
    }

    private fun trackPurchases() {
        val config = MRGSRemoteConfig.getInstance().latestConfig
        // Tracking is skipped both when no remote config has loaded yet and when the loaded config
        // turns auto tracking off.
        if (config == null || config.isAutoTrackingDisabled) {
            return
        }
        val billingClient = billingClientWrapper
        if (billingClient != null) {
            // The callback result may be null, and then nothing is sent.
            billingClient.getPurchaseHistory { result: Set<InAppHistoryPurchase>? ->
                if (result != null) {
                    for (item in result) {
                        sendPurchaseRequest(item)
                        MRGSLog.d("$TAG sendPurchaseRequest item: ${item.productIds}")
                    }
                }
            }
        }
    }

    fun initializeBillingWrapper(context: Context) {
        try {
            // The field is assigned before initialize runs, so a failure inside initialize still
            // leaves a non-null wrapper.
            InAppGoogleBillingClientWrapper().also { billingClientWrapper = it }.initialize(context)
            MRGSLog.d("InAppPurchaseTracker was initialized.")
        } catch (ex: NoClassDefFoundError) {
            MRGSLog.d("Not found Google billing library: ${ex.message}")
        }
    }

    fun trackPurchasesIfAvailable(currentActivity: Activity) {
        /*
         * When user purchase anything, currentActivity is a billing activity
         */
        if (billingClientWrapper == null) {
            return
        }
        // Only the billing proxy activity passes this check, so history is queried around purchase
        // flows rather than on every activity change.
        if (GOOGLE_BILLING_ACTIVITY_NAME == currentActivity.javaClass.name) {
            MRGSThreadUtil.invokeInBackground { trackPurchases() }
        }
    }

    companion object {
        private val TAG = InAppPurchaseTracker::class.simpleName
        private const val GOOGLE_BILLING_ACTIVITY_NAME = "com.android.billingclient.api.ProxyBillingActivity"
        @Volatile
        private var instance: InAppPurchaseTracker? = null
        @JvmStatic
        fun getInstance(): InAppPurchaseTracker {
            // The volatile field lets the unlocked read see a fully built tracker, and the
            // re-check inside the lock stops two racing threads from creating two instances.
            return instance ?: synchronized(this) {
                instance ?: InAppPurchaseTracker().also { instance = it }
            }
        }
    }
}
