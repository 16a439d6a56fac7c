/*
 * When run, it queries the player's subscription purchases and picks the first one that lists the
 * old product. It then either reports a failure through billing.onPurchaseFailed or launches the
 * purchase flow for the request with the old purchase token attached, so the store treats the new
 * purchase as a replacement.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSThreadUtil

/**
 * Changes the player's subscription: finds the purchase of the old one and buys the new one in its
 * place, prorated by time.
 */
internal class ReplaceSubscriptionTask(
    private val billing: GooglePlayBilling,
    private val oldSubscription: BillingProductDetails,
    private val request: PurchaseRequest<BillingProductDetails>,
    private val activity: Activity,
) : Runnable {

    override fun run() {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        billing.billingClient.queryPurchasesAsync(params) { result, purchases ->
            val oldPurchase = purchases.firstOrNull { oldSubscription.sku in it.products }
            // A failed query and a missing old purchase end the same way, with error code 3 and
            // the store's debug message, and no transaction or validation is passed on.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || oldPurchase == null) {
                val error = MRGSBillingError.MRGSBillingError(
                    3, "Couldn't change subscription, cause: no purchase of '${oldSubscription.sku}' (${result.debugMessage})"
                )
                billing.onPurchaseFailed(request.getProduct(), null, null, error)
            } else {
                val update = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchase.purchaseToken)
                    .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                    .build()
                // The answer arrives in a callback, so the flow launch, which needs the activity,
                // is posted to the UI thread.
                MRGSThreadUtil.runOnUiThread { billing.launchBillingFlow(activity, request, update) }
            }
        }
    }
}
