/*
 * Loads product details for a set of (product id, type) pairs in at most two queries. In-app
 * products are queried first, then subscriptions, each starting only after the previous one
 * succeeds. Results build up in productDetailsList, and the callback gets the whole list after the
 * last batch. The first failed batch reports an error, and no later batch is queried. collect must
 * be called to start and to set the callback.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product

import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSPair

import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue
import java.util.TreeMap

internal class ProductDetailsCollector(
    private val billingClient: BillingClient,
    products: Set<MRGSPair<String, String>>
) : Collector<List<BillingProductDetails>> {

    /**
     * Maps each requested id to the caller's type string, used to tag the details returned for it.
     * If the same id appears twice, the last pair read wins.
     */
    private val productTypes: MutableMap<String, String?>
    private val productDetailsList: ArrayList<BillingProductDetails>
    private val queryBatches: Queue<MRGSPair<String, List<Product>>>

    init {
        productDetailsList = ArrayList(products.size)
        productTypes = TreeMap()
        queryBatches = LinkedList()

        val inAppProducts: MutableList<Product> = ArrayList()
        val subProducts: MutableList<Product> = ArrayList()
        for (product in products) {
            productTypes[product.first] = product.second

            val paramsBuilder = Product.newBuilder().setProductId(product.first)
            // Any type other than SUBS, for example "cons", is queried as INAPP.
            if (ProductType.SUBS == product.second) {
                subProducts.add(paramsBuilder.setProductType(ProductType.SUBS).build())
            } else {
                inAppProducts.add(paramsBuilder.setProductType(ProductType.INAPP).build())
            }
        }

        // Empty batches are skipped. With no products at all, collect reports success at once with
        // an empty list.
        if (inAppProducts.size > 0) {
            queryBatches.add(MRGSPair(ProductType.INAPP, inAppProducts))
        }
        if (subProducts.size > 0) {
            queryBatches.add(MRGSPair(ProductType.SUBS, subProducts))
        }
    }

    private fun queryNextBatch() {
        // Each call takes the next batch. When none are left, the accumulated list is delivered as
        // success.
        val batch = queryBatches.poll()
        if (batch != null) {
            val queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(batch.second)
                .build()

            billingClient.queryProductDetailsAsync(queryParams) { billingResult, productDetailsList ->
                this.onProductDetailsQueried(billingResult, productDetailsList)
            }
        } else {
            callback?.onSuccess(productDetailsList)
        }
    }

    private var callback: Collector.ResultCallback<List<BillingProductDetails>>? = null

    override fun collect(callback: Collector.ResultCallback<List<BillingProductDetails>>) {
        this.callback = callback
        queryNextBatch()
    }

    private fun onProductDetailsQueried(
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            for (details in productDetailsList) {
                // Each result is tagged with the type recorded for its id in init.
                this.productDetailsList.add(BillingProductDetails(details, productTypes[details.productId]!!))
            }
            queryNextBatch()
        } else {
            MRGSLog.d("MRGSBillingCollector Load products failed: $billingResult")

            val debugMessage = billingResult.debugMessage
            // Uses the client's debug message when present, otherwise the response code.
            val errorMessage: String = if (debugMessage.isNotEmpty()) {
                debugMessage
            } else {
                "Error loading skuDetails. Response code: ${billingResult.responseCode}"
            }

            val error = MRGSBillingError.google(
                billingResult.responseCode,
                errorMessage
            )

            // Results from earlier batches are discarded; only the error is reported.
            callback?.onFailed(error)
        }
    }
}
