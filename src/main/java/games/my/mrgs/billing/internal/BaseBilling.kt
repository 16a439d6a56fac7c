/*
 * Runs the shared purchase flow on top of a store-specific subclass. It checks purchase and
 * product requests, keeps loaded products in a cache, and sends each completed transaction to a
 * validation server. Results reach the delegate on the UI thread. Subclasses supply the store
 * calls (purchase flow, restore, product loading, validation request building, post-validation
 * handling) and report back through onProductsLoaded, onTransactionsRestored, validatePurchase,
 * completePurchase, markPurchasePending, onPurchaseCancelled and onPurchaseFailed. Products must
 * be loaded before buying or restoring. A restore ends once every restored receipt has been
 * resolved.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BankProductsResponse
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSThreadUtil
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets

/**
 * Product is the subclass's concrete product type, which onProductsLoaded casts into. Purchase is
 * its transaction type, whose receipt is used as the transaction key throughout.
 */
internal abstract class BaseBilling<Product : MRGSBillingProduct, Purchase: Transaction> : MRGSBilling() {
    private val payloadStorage = PayloadStorageV2()
    /**
     * Fixed value returned by getBillingName.
     */
    private val billingName = "google"

    /**
     * Read on the UI thread after products load; when true, every successful product load triggers
     * restoreTransaction.
     */
    private var autoRestoreEnabled: Boolean = false
    private var delegate: MRGSBillingDelegate? = null

    /**
     * Guards against overlapping restores. restoreTransaction sets it with getAndSet, and
     * removePendingTransaction clears it once the pending list drains.
     */
    private val restoring = AtomicBoolean(false)
    /**
     * Keyed by sku and filled only by onProductsLoaded. A reload replaces entries with the same
     * sku, and entries are never removed here.
     */
    private val productsCache = ConcurrentHashMap<String, Product>()

    // ids of transactions currently being validated; no new validation request is sent for them
    private val validatingIds: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Receipts of restored transactions that have no outcome yet. Each success, failure or pending
     * notice removes one occurrence.
     */
    private val pendingTransactionIds = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Holds server validation results per receipt and user, so a transaction that was seen before
     * can complete without a new request.
     */
    private val validationCache = ValidationCache()

    /**
     * Gives subclasses the same payload storage that onPurchaseFailed and completePurchase clear
     * by sku.
     */
    protected fun getPayloadStorage(): PayloadStorageV2 {
        return payloadStorage
    }

    /**
     * Called by buyItem only after every check has passed, with a non-null activity and a
     * non-empty user id.
     */
    abstract fun launchPurchaseFlow(activity: Activity, request: PurchaseRequest<Product>)

    /**
     * Called by restoreTransaction after the pending list is cleared; the subclass is expected to
     * answer through onTransactionsRestored.
     */
    abstract fun startRestore()

    /**
     * Receives the request's item pairs unchanged; the subclass answers through onProductsLoaded
     * or failProductsRequest.
     */
    abstract fun loadProductsInfo(items: Set<MRGSPair<String, String>>)

    /**
     * Called synchronously inside validatePurchase, so a thrown exception propagates to the caller
     * of validatePurchase.
     */
    @Throws(Exception::class)
    abstract fun buildValidationRequest(product: Product, transaction: Purchase): HttpRequest

    /**
     * Invoked on the UI thread only when the server marks the purchase valid.
     */
    abstract fun handleValidatedPurchase(
        product: Product,
        transaction: Purchase,
        result: JsonPurchaseResult
    )

    /**
     * A null transaction removes nothing but still runs the completion check, so an empty restore
     * can finish. Completion notifies only while a restore is flagged, and the notice is posted
     * after the current UI task.
     */
    private fun removePendingTransaction(transaction: Transaction?) {
        if (transaction != null) {
            pendingTransactionIds.remove(transaction.receipt)
        }

        if (restoring.get() && pendingTransactionIds.isEmpty()) {
            restoring.set(false)

            MRGSThreadUtil.runOnUiThread { notifyRestoreCompleted() }
        }
    }

    private fun notifyRestoreCompleted() {
        delegate?.onTransactionsRestoreCompleted()
    }

    /**
     * The null or empty check matters because ConcurrentHashMap.get throws on a null key.
     */
    fun getProduct(sku: String?): Product? {
        return if (sku.isNullOrEmpty()) null else productsCache[sku]
    }

    /**
     * Reports a failed product load to the delegate on the UI thread and records the failure
     * metric.
     */
    fun failProductsRequest(error: MRGSError) {
        MRGSLog.d("MRGSBilling#requestProductsInfo failed: $error")

        BillingMetrics.logProductsLoadingFailedEvent()

        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveProductsError(BankProductsResponse.newInstance(error))
        }
    }

    /**
     * Every purchase error path ends here. It logs and uploads the error, clears the payload on
     * validation failure, then notifies the delegate and releases the pending receipt.
     */
    fun onPurchaseFailed(
        product: MRGSBillingProduct, transaction: Transaction?,
        validationResult: JsonPurchaseResult?, error: MRGSError
    ) {
        val description = "product: $product, transaction: $transaction, error: $error"
        MRGSLog.d("MRGSBilling#purchaseFailed: $description")
        MRGSPayLog.log("PurchaseFailed", "message: " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)

        if (error.errorCode == MRGSBillingError.VALIDATION_FAILED) {
            // drop the stored payload for this product
            payloadStorage.removePayload(product.sku)
        }

        val result = BillingUtils.toPurchaseResult(product, transaction, validationResult, error)
        // The delegate hears the failure before the pending receipt is removed, so the
        // restore-completed notice always follows the last per-transaction event.
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveFailedPurchase(result)
            removePendingTransaction(transaction)
        }
    }

    /**
     * Does not touch the pending list, so a cancellation never advances a restore. A null
     * transaction yields an empty transaction id.
     */
    fun onPurchaseCancelled(product: MRGSBillingProduct, transaction: PurchaseRecord?) {
        MRGSLog.d("MRGSBilling#purchaseCanceled: product: $product, transaction: $transaction")
        val transactionId = transaction?.orderId ?: ""
        val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
        val result = BankPurchaseResult(product, error, transactionId)

        MRGSThreadUtil.runOnUiThread { delegate?.onReceiveCancelledPurchase(result) }
    }

    /**
     * Starts tracking a restore batch, then routes each transaction by status.
     */
    fun onTransactionsRestored(transactions: ArrayList<Purchase>) {
        // An empty batch ends the restore at once via removePendingTransaction(null).
        if (transactions.isEmpty()) {
            MRGSLog.d("MRGSBilling#restoreTransaction: transactions list is empty.")
            removePendingTransaction(null)
            return
        }

        // All receipts are added before any handling, so the list cannot empty mid-batch. For
        // example, with 3 receipts the third outcome brings the size to 0 and fires completion.
        pendingTransactionIds.addAll(transactions.map { it.receipt })

        for (transaction in transactions) {
            val productId = transaction.productId
            val product = getProduct(productId)
            // Transactions for products not in the cache are failed under a placeholder product
            // carrying their product id, which still releases their receipt.
            if (product == null) {
                val error = MRGSBillingError.unknownProduct(productId)
                reportPurchaseError(error, BillingProduct(productId), transaction)
                continue
            }

            // PURCHASED goes to server validation, PENDING is reported as pending, and FAILED is
            // reported as an error.
            when (transaction.status) {
                Transaction.TransactionStatus.PURCHASED -> validatePurchase(product, transaction)
                Transaction.TransactionStatus.PENDING -> markPurchasePending(product, transaction)
                Transaction.TransactionStatus.FAILED -> {
                    val error = MRGSBillingError.MRGSBillingError(
                        0,
                        "Transaction failed with status: " + transaction.status
                    )
                    reportPurchaseError(error, product, transaction)
                }
            }
        }
    }

    fun onProductsLoaded(products: List<MRGSBillingProduct>, invalidProducts: LinkedList<String>) {
        val description = "loaded products: ${products.size}, invalid products: ${invalidProducts.size}"
        MRGSLog.d("MRGSBilling#requestProductsInfo success: $description")

        for (product in products) {
            MRGSLog.d(product.toString())
            // Unchecked cast: subclasses must pass instances of their own Product type, or a later
            // use fails.
            productsCache[product.sku] = product as Product
        }

        MRGSLog.d("total loaded products: ${productsCache.size}")

        val response = BankProductsResponse.newInstance(products, invalidProducts)
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveProductsResponse(response)

            // Restore runs after the delegate sees the products, and after the cache is filled,
            // which restoreTransaction requires.
            if (autoRestoreEnabled) {
                restoreTransaction()
            }
        }
    }
    
    override fun autoRestoreTransactions(enabled: Boolean) {
        MRGSLog.d("MRGSBilling#autoRestoreTransactions: $enabled")
        this.autoRestoreEnabled = enabled
    }

    /**
     * Errors reported this way carry no validation result.
     */
    private fun reportPurchaseError(error: MRGSError, product: MRGSBillingProduct, transaction: Transaction?) {
        onPurchaseFailed(product, transaction, null, error)
    }


    /**
     * Finishes straight from the cache when possible; otherwise it sends one asynchronous
     * validation request per receipt at a time.
     */
    fun validatePurchase(product: Product, transaction: Purchase) {

        MRGSLog.d("MRGSBilling#purchaseCompleted: product: $product, transaction: $transaction")

        val transactionId = transaction.receipt
        // A missing user id becomes an empty string, so the cache lookup still works.
        val userId = MRGSUsers.getInstance().currentUserId.orEmpty()

        val validatedTransaction = validationCache.get(transactionId, userId)
        if (validatedTransaction != null) {
            /* skip validation, use cached result */
            val result = JsonPurchaseResult(validatedTransaction.validationResult, true)
            completePurchase(product, transaction, result)
            return
        }

        // A second call for a receipt under validation returns with no delegate event and no
        // pending removal.
        if (validatingIds.contains(transactionId)) {
            val message = "skip validation, cause: validation is already running for $transactionId"
            MRGSLog.d("MRGSBilling#purchaseCompleted: $message")
            return
        }
        validatingIds.add(transactionId)

        BillingMetrics.logStartValidationEvent()

        TransferManager.requestAsync(
            buildValidationRequest(product, transaction),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The receipt is released before reporting, so a later call can retry
                    // validation.
                    validatingIds.remove(transactionId)

                    BillingMetrics.logUnreachableServerEvent()
                    val error = MRGSBillingError.unreachableServer(e.message)

                    reportPurchaseError(error, product, transaction)
                }

                override fun onResponse(call: Call, response: HttpResponse) {
                    validatingIds.remove(transactionId)

                    // NOTE: sometimes server returns error-code with body in JSON format.
                    if (!response.isSuccessful) {
                        val errorBody = response.body()
                        // An error status with a non-empty body falls through and is parsed as
                        // JSON like a success.
                        if (errorBody.isNullOrEmpty()) {
                            BillingMetrics.logServerErrorEvent()

                            val error = MRGSBillingError.unreachableServer(response.message())

                            reportPurchaseError(error, product, transaction)
                            return
                        }
                    }

                    try {
                        // If the body is null, the resulting exception is caught below and
                        // reported as a parse failure.
                        val responseBody = response.body()!!
                        val jsonResponse = JSONObject(responseBody)

                        val validationResult = JsonPurchaseResult(jsonResponse, false)

                        if (validationResult.isValid) {
                            BillingMetrics.logSuccessfulValidationEvent()

                            // Only valid results reach the subclass, and always on the UI thread.
                            MRGSThreadUtil.runOnUiThread {
                                handleValidatedPurchase(product, transaction, validationResult)
                            }

                        } else {
                            BillingMetrics.logFailedValidationEvent()

                            val error = MRGSBillingError.validationFailed(validationResult.message)

                            reportPurchaseError(error, product, transaction)
                        }
                    } catch (e: Exception) {
                        BillingMetrics.logFailedValidationEvent()
                        val error = MRGSBillingError.MRGSBillingError(
                            1,
                            "Couldn't parse server response: " + e.message
                        )

                        // post fail event
                        reportPurchaseError(error, product, transaction)
                    }
                }
            })
    }

    /**
     * Ends a validated purchase: it caches fresh non-consumable results, clears the payload, then
     * notifies the delegate and releases the pending receipt.
     */
    fun completePurchase(
        product: MRGSBillingProduct,
        transaction: Purchase,
        validationResult: JsonPurchaseResult
    ) {
        MRGSLog.d("MRGSBilling#purchaseSuccess: product: $product, transaction: $transaction, validationResult: $validationResult")

        // Cached results are not cached again. Products of type "cons" are never cached, so they
        // go through the server each time.
        if (!validationResult.isCached && product.type != "cons") {
            val transactionId = transaction.receipt
            val userId = MRGSUsers.getInstance().currentUserId.orEmpty()

            val validatedTransaction = ValidatedTransaction(transactionId, userId, validationResult.json, 0)

            validationCache.cache(validatedTransaction)
        }

        payloadStorage.removePayload(product.sku)

        val result = BillingUtils.toPurchaseResult(product, transaction, validationResult)

        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveSuccessfulPurchase(result)

            removePendingTransaction(transaction)
        }
    }

    /**
     * Same as buying with no payload.
     */
    override fun buyItem(sku: String?) {
        MRGSLog.d("MRGSBilling#buyItem: $sku")
        this.buyItem(sku, null)
    }

    override fun buyItem(sku: String?, payload: String?) {
        MRGSLog.d("MRGSBilling#buyItem: productId - $sku, payload: $payload")

        // An empty or null sku is reported under the placeholder product "unknown" with error code
        // 3.
        if (!sku.isNullOrEmpty()) {
            buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest(sku, payload))
        } else {
            // wrong sku/productId for purchase error


            val error = MRGSBillingError.MRGSBillingError(
                3,
                    "Sku/ProductId can not be null or empty."
            )
            reportPurchaseError(error, BillingProduct("unknown"), null)
        }
    }

    /**
     * Runs checks in order: request, product id, cached product, activity, user, payload size. The
     * first failure is reported with a null transaction and stops the purchase.
     */
    override fun buyItem(request: MRGSBillingEntities.MRGSBankPurchaseRequest?) {
        MRGSLog.d("MRGSBilling#buyItem: $request")

        if (request == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "MRGSBankPurchaseRequest can not be null."
            )
            reportPurchaseError(error, BillingProduct("unknown"), null)
            return
        }

        if (request.productId.isNullOrEmpty()) {
            // wrong sku/productId for purchase error
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "MRGSBankPurchaseRequest#productId can not be null or empty."
            )
            reportPurchaseError(error, BillingProduct("unknown"), null)
            return
        }
        val product = getProduct(request.productId)
            ?: run {

                val error = MRGSBillingError.MRGSBillingError(
                    1,
                    "Couldn't find " + request.productId + " in cache. " +
                            "Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it."
                )
                // A product not yet loaded through requestProductsInfo cannot be bought.
                reportPurchaseError(error, BillingProduct(request.productId), null)
                return
            }

        val activity = MRGService.getInstance().currentActivity
            ?: run {
                val error = MRGSBillingError.MRGSBillingError(
                    1,
                    "Couldn't start purchasing, cause: activity is null."
                )
                reportPurchaseError(error, product, null)
                return
            }

        val userId = MRGSUsers.getInstance().currentUserId
        // Buying requires a signed-in user; restore and validation accept an empty user id.
        if (userId.isNullOrEmpty()) {
            // unauthorized user error
            val error = MRGSBillingError.unknownUser()
            reportPurchaseError(error, product, null)
            return
        }

        val payload: String? = request.developerPayload.orElse(null)
        if (payload != null) {
            val payloadBytes = payload.toByteArray(Charsets.UTF_8)
            // The limit counts UTF-8 bytes, not characters. For example, 130 Cyrillic letters take
            // 260 bytes and are rejected, while 127 take 254 and pass.
            if (payloadBytes.size > 255) {
                val error = MRGSBillingError.MRGSBillingError(
                    1,
                    "Couldn't start purchasing, cause: " +
                            "developerPayload length exceeded (MAX 255)"
                )
                reportPurchaseError(error, product, null)
                return
            }
        }

        // push in diagnostic
        MRGSIntegrationCheck.getDiagnosticInfo(
            BillingDiagnostic::class.java
        ).buyProduct()


        // The original request is passed along so the subclass can reach its payload.
        launchPurchaseFlow(activity, PurchaseRequest(userId, product, request))
    }

    /**
     * Reports a purchase as awaiting completion and releases its pending receipt; no validation
     * happens here.
     */
    fun markPurchasePending(product: MRGSBillingProduct, transaction: Purchase?) {
        MRGSLog.d("MRGSBilling#purchasePending: product: $product, transaction: $transaction")

        val result = BillingUtils.toPurchaseResult(product, transaction, null)

        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceivePendingPurchase(result)
            removePendingTransaction(transaction)
        }
    }

    override fun getBillingName(): String {
        return billingName
    }

    /**
     * Returns a copy, so callers cannot change the cache through the list.
     */
    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.d("MRGSBilling#getLoadedProducts")

        return ArrayList(productsCache.values)
    }

    /**
     * Public lookup with the same empty-sku rule as getProduct.
     */
    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        MRGSLog.d("MRGSBilling#getProductInfo: $sku")

        return if (sku.isNullOrEmpty()) null else productsCache[sku]
    }

    override fun requestProductsInfo(request: MRGSBillingEntities.MRGSBankProductsRequest?) {
        MRGSLog.d("MRGSBilling#requestProductsInfo: $request")

        // A null or empty request fails with code 3 through the same path as a store failure.
        if (request == null || request.isEmpty) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "productsRequest with empty products"
            )
            failProductsRequest(error)
            return
        }

        // push in diagnostic
        MRGSIntegrationCheck.getDiagnosticInfo(
            BillingDiagnostic::class.java
        ).loadProducts()


        val products: Set<MRGSPair<String, String>> = request.items

        loadProductsInfo(products)
    }

    override fun restoreTransaction() {
        MRGSLog.d("MRGSBilling#restoreTransaction")
        // Without loaded products every restored transaction would be unknown, so restore is
        // skipped with no delegate event.
        if (productsCache.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        // getAndSet makes the check and the flag one atomic step, so concurrent callers cannot
        // both start a restore.
        val isRestoreRunning = restoring.getAndSet(true)

        if (isRestoreRunning) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        // push in diagnostic
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()

        // Clears receipts left from an earlier restore before the new batch arrives.
        pendingTransactionIds.clear()

        BillingMetrics.logRestoredEvent()

        startRestore()
    }

    /**
     * With a null delegate, every result is dropped silently.
     */
    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.d("MRGSBilling#setDelegate: $delegate")
        this.delegate = delegate
    }

}
