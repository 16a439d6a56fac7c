/*
 * Loads purchases for several product types through a PurchaseClient by chaining asynchronous
 * queries. A queue of type names is polled one at a time, and each callback appends its page to
 * one shared list. The next query starts only inside the previous callback, so the queries never
 * overlap. The listener gets either the first failing result or the merged list once the queue is
 * empty.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.QueryPurchasesListener
import java.util.LinkedList
import java.util.Queue

fun queryAllPurchases(client: PurchaseClient, listener: QueryPurchasesListener) {
    val productType = "all"
    // "all" is queried as its single product types, one after another
    queryPurchasesByType(
        if (productType == "all") {
            LinkedList<String>(listOf("inapp", "subscription"))
        } else {
            LinkedList<String>(listOf(productType))
        },
        client,
        listener,
        mutableListOf()
    )
}

private fun queryPurchasesByType(
    queue: Queue<String>,
    client: PurchaseClient,
    listener: QueryPurchasesListener,
    allPurchases: MutableList<PurchaseData>
) {
    // poll() removes the head of the queue, so each callback already sees the shortened queue.
    // Both callers pass a non-empty queue, because poll() on an empty queue would yield null.
    client.queryPurchasesAsync(queue.poll()) { result, purchases ->
        handlePurchasesPage(listener, allPurchases, queue, client, result, purchases)
    }
}

private fun handlePurchasesPage(
    listener: QueryPurchasesListener,
    allPurchases: MutableList<PurchaseData>,
    queue: Queue<String>,
    client: PurchaseClient,
    result: IapResult,
    purchases: List<PurchaseData>?
) {
    // On failure the purchases gathered so far are dropped, and only this page's purchases reach
    // the listener. The types left in the queue are not queried.
    if (result.isFailure) {
        listener.onPurchasesResponse(result, purchases)
    } else {
        // Collect purchases of this product type
        allPurchases.addAll(purchases!!)

        if (queue.isEmpty()) {
            // No more purchases to load
            listener.onPurchasesResponse(result, allPurchases)
        } else {
            queryPurchasesByType(queue, client, listener, allPurchases)
        }
    }
}
