/*
 * Callers queue in waiting. The first answer from the billing client, whether a history, a setup
 * failure or a disconnect, goes to everyone queued at that moment and empties the queue. A query
 * is sent at once when the client is ready, otherwise after startConnection's setup finishes.
 * initialize must come first, or every request gets null.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import games.my.mrgs.MRGSLog

/**
 * Reads the in-app purchase history from Google Play's billing client; the callback gets null
 * when the store can't answer.
 */
internal class InAppGoogleBillingClientWrapper : BillingClientStateListener, PurchaseHistoryResponseListener {
    private var client: BillingClient? = null
    /**
     * Pending callbacks; each gets exactly one delivery, shared with everyone queued at that time.
     */
    private val waiting = mutableListOf<(Set<InAppHistoryPurchase>?) -> Unit>()

    fun initialize(context: Context) {
        // The builder needs a purchases listener; updates are ignored because only the history is
        // read.
        client = BillingClient.newBuilder(context.applicationContext)
            .enablePendingPurchases()
            .setListener { _, _ -> }
            .build()
    }

    fun getPurchaseHistory(callback: (Set<InAppHistoryPurchase>?) -> Unit) {
        // With no client the callback gets null at once and is not queued.
        val billingClient = client ?: return callback(null)
        synchronized(waiting) { waiting.add(callback) }
        if (billingClient.isReady) query(billingClient) else billingClient.startConnection(this)
    }

    private fun query(billingClient: BillingClient) {
        // Only one-time products are queried, not subscriptions.
        val params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        @Suppress("DEPRECATION")
        billingClient.queryPurchaseHistoryAsync(params, this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        val billingClient = client
        if (result.responseCode == BillingClient.BillingResponseCode.OK && billingClient != null) {
            query(billingClient)
        } else {
            MRGSLog.d("InAppGoogleBillingClientWrapper: billing setup failed: ${result.debugMessage}")
            deliver(null)
        }
    }

    override fun onBillingServiceDisconnected() {
        deliver(null)
    }

    override fun onPurchaseHistoryResponse(result: BillingResult, records: List<PurchaseHistoryRecord>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK || records == null) {
            deliver(null)
        } else {
            // Equal records, with the same products, token and time, collapse into one in the set.
            deliver(records.map { InAppHistoryPurchase(it.products, it.purchaseToken, it.purchaseTime) }.toSet())
        }
    }

    private fun deliver(history: Set<InAppHistoryPurchase>?) {
        // Taken and cleared under the lock, then run outside it, so a callback that asks again
        // joins a new round.
        val callbacks = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
        callbacks.forEach { it(history) }
    }
}
