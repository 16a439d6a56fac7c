/*
 * Collects owned purchases for a list of product types by querying one type at a time, in list
 * order, and adding each successful result to one list. A failed query is logged and skipped, and
 * the next type is still queried. The callback therefore always receives whatever succeeded and is
 * never told of an error. collect sets the callback and starts the first query.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams

import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer

import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue

internal class PurchaseCollector(
    private val billingClient: BillingClient,
    productTypes: List<String>
) {

    private val purchases: MutableList<Purchase> = ArrayList()
    /**
     * Consumed as queries are made, so each type is queried once.
     */
    private val productTypes: Queue<String> = LinkedList(productTypes)

    private var callback: Consumer<List<Purchase>>? = null

    private fun queryNextProductType() {
        val productType = productTypes.poll()
        if (productType != null) {
            val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
            billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
                onPurchasesQueried(billingResult, purchases)
            }
        } else {
            // Called once every type has been queried; an empty list if all queries failed or
            // nothing is owned.
            callback?.accept(purchases)
        }
    }

    fun collect(callback: Consumer<List<Purchase>>) {
        this.callback = callback
        queryNextProductType()
    }

    private fun onPurchasesQueried(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            this.purchases.addAll(purchases)
        } else {
            MRGSLog.d("MRGSBillingCollector restoreTransaction, failed cause: $billingResult")
        }
        // Moves on after both success and failure, so one failed type does not stop the rest.
        queryNextProductType()
    }
}
