/*
 * Connects the shared billing flow to the Play Billing client: loading products, launching
 * purchase and subscription-change flows, finishing purchases, restoring purchases and building
 * the server validation request. Every client call goes through runWhenConnected, which runs the
 * work on the UI thread when the client is ready. Otherwise it queues the work in pendingActions
 * and starts a connection on the single-thread executor. onBillingSetupFinished then drains that
 * queue whether setup succeeded or not. Purchase results arrive in onPurchasesUpdated and are
 * processed in the background. handleValidatedPurchase then consumes or acknowledges each purchase
 * before completePurchase. Payloads and promo codes saved by sku at launch are read back during
 * processing, restore and validation.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.internal.MRGSMobTrackingDispatcher
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.Preconditions
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil

import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * High-level Google Play Billing API
 */
internal class GooglePlayBilling(context: Context) : BaseBilling<BillingProductDetails, PurchaseRecord>(),
    PurchasesUpdatedListener,
    BillingClientStateListener {

    /**
     * Built once in init with this object as its purchases listener, so every purchase result from
     * the client arrives in onPurchasesUpdated.
     */
    internal val billingClient: BillingClient
    /**
     * One thread, so startConnection calls never overlap and never run on the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Set only by onBillingSetupFinished and cleared on disconnect; isBillingReady also checks the
     * client's own isReady.
     */
    private var isConnected = false
    /**
     * Blocks a second startConnection while one is still outstanding; cleared when setup finishes
     * or the service disconnects.
     */
    private var isConnecting = false

    /**
     * The most recent request whose billing flow launched with OK. onPurchasesUpdated uses it to
     * name the product and payload when a cancel or failure carries no matching purchase. Volatile
     * so the listener thread sees the write made by the launching thread.
     */
    @Volatile
    private var pendingRequest: PurchaseRequest<BillingProductDetails>? = null
    /**
     * Work waiting for a connection: filled by runWhenConnected while the client is not ready,
     * emptied by onBillingSetupFinished.
     */
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()

    init {
        Preconditions.checkNotNull(context, "Context cannot be null.")
        // Pending purchases are enabled so the client can report the PENDING state that
        // processPurchases handles.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    override fun loadProductsInfo(products: Set<MRGSPair<String, String>>) {
        // Deferred as a Runnable so the query only starts once runWhenConnected finds the client
        // ready.
        val loadProducts = Runnable {
            val collector: Collector<List<BillingProductDetails>> =
                ProductDetailsCollector(billingClient, products)
            collector.collect(object : Collector.ResultCallback<List<BillingProductDetails>> {
                override fun onSuccess(result: List<BillingProductDetails>) {
                    // Compares the returned skus with the requested ids. For example, requesting
                    // a, b and c and getting details for a and c reports b as not found.
                    val uniqueIds = HashSet<String>(result.size)
                    for (productDetails in result) {
                        uniqueIds.add(productDetails.getSku())
                    }
                    val notFoundIds = LinkedList<String>()
                    for (product in products) {
                        if (!uniqueIds.contains(product.first)) {
                            notFoundIds.add(product.first)
                        }
                    }
                    onProductsLoaded(result, notFoundIds)
                }

                override fun onFailed(error: MRGSError) {
                    // A failed batch fails the whole request; ProductDetailsCollector delivers no
                    // partial list.
                    failProductsRequest(error)
                }
            })
        }
        runWhenConnected(loadProducts)
    }

    override fun launchPurchaseFlow(
        activity: Activity,
        request: PurchaseRequest<BillingProductDetails>
    ) {
        val oldSubscriptionId = request.getProps().oldSubscriptionId
        // A non-empty old id means a subscription change. The old product must already be in the
        // cache, or the request fails at once without connecting.
        if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
            val oldSubscription = getProduct(oldSubscriptionId!!)
            if (oldSubscription == null) {
                val error = MRGSBillingError.MRGSBillingError(
                    3, "Couldn't change subscription, " +
                            "cause: old subscription ('${oldSubscriptionId}') wasn't loaded. " +
                            "Please load the product before to interact with it"
                )
                onPurchaseFailed(request.getProduct(), null, null, error)
                return
            }
            // The replacement task is queued like any other client work and runs only once the
            // connection is ready.
            runWhenConnected(ReplaceSubscriptionTask(this, oldSubscription, request, activity))
            return
        }
        launchBillingFlow(activity, request)
    }

    override fun handleValidatedPurchase(
        product: BillingProductDetails,
        purchase: PurchaseRecord,
        billingData: JsonPurchaseResult
    ) {
        // "cons" products are consumed so they can be bought again. Every other type,
        // subscriptions included, is only acknowledged.
        if (product.getType() == "cons") {
            consumePurchase(purchase, product, billingData)
        } else {
            acknowledgePurchase(purchase, product, billingData)
        }
    }

    override fun startRestore() {
        // Restore waits for the connection, then moves the purchase queries off the UI thread.
        runWhenConnected {
            MRGSThreadUtil.invokeInBackground { this@GooglePlayBilling.queryAllPurchases() }
        }
    }

    override fun isBillingAvailable(context: Context): Boolean {
        // The context is ignored. The answer reflects only the current connection and never starts
        // one.
        return isBillingReady()
    }

    override fun isBillingAvailable(
        context: Context,
        callback: MRGSBilling.MRGSBillingAvailableCallback?
    ) {
        // When ready, the callback runs at once on the caller's thread. Otherwise it runs later on
        // the UI thread after setup finishes. Because the queue is drained on failure too, the
        // callback still fires, with false.
        if (isBillingReady()) {
            callback?.onAvailable(isBillingReady())
        } else runWhenConnected {
            MRGSThreadUtil.runOnUiThread {
                callback?.onAvailable(isBillingReady())
            }
        }
    }

    override fun openSubscriptionManager(activity: Activity) {
        // Opens the store's subscription management page for this app's package through an
        // ACTION_VIEW intent.
        val url =
            "https://play.google.com/store/account/subscriptions?package=" + activity.packageName
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        activity.startActivity(intent)
    }

    override fun redeemPromoCode(promoCode: String) {
        val activity = MRGService.getInstance().currentActivity
        // Without a current activity the promo code is dropped silently.
        if (activity == null) {
            return
        }

        val uri = "https://play.google.com/redeem?code=" + promoCode
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    override fun buildValidationRequest(product: BillingProductDetails, purchase: PurchaseRecord): HttpRequest {
        // One entry per product id in the purchase. Title, price and currency are added only when
        // that id is in the product cache.
        val productParams = JSONArray()
        for (productId in purchase.productIds) {
            val productParam = JSONObject()
            productParam.put("productId", productId)
            val cachedProduct = getProduct(productId)
            if (cachedProduct != null) {
                productParam.put("title", cachedProduct.getTitle())
                // Subscriptions get no price or currency fields.
                if ("subs" != product.getType()) {
                    try {
                        // Micros to units: 1990000 micros gives 1.99. If that conversion throws,
                        // the formatted price string is sent instead, without currency.
                        val price = cachedProduct.getPriceMicros().toDouble() * 0.000001
                        productParam.put("price", price)
                        productParam.put("currency", cachedProduct.getCurrency())
                    } catch (ex: Exception) {
                        productParam.put("price", cachedProduct.getPrice())
                    }
                }
            }
            productParams.put(productParam)
        }

        val deviceObject = JSONObject()
        deviceObject.put("deviceId", DeviceUtils.getDeviceIdBlocking())
        deviceObject.put("country", MRGSDevice.getInstance().getCountry())
        if (DeviceUtils.hasAdvertisingId()) {
            deviceObject.put("idfa", DeviceUtils.getAdvertisingId())
        }
        if (DeviceUtils.hasVendorId()) {
            deviceObject.put("idfv", DeviceUtils.getVendorId())
        }

        val userObject = JSONObject()
        // For consumables, the user id is resolved through payload storage using the sku and the
        // current user id, not taken directly.
        if (product.getType() == "cons") {
            val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            val mergedUserId = getPayloadStorage().getUserId(product.getSku(), userId)
            userObject.put("userId", mergedUserId)
        } else {
            userObject.put("userId", MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
        }

        // The receipt sent for validation is a JSON string holding both the signature and the
        // original purchase JSON.
        val purchaseToken =
            MRGSJson.stringWithMap(
                MRGSMap()
                    .addObject("signature", purchase.signature)
                    .addObject("data", purchase.originalJson)
            )

        val params = JSONObject()
        params.put("productParams", productParams)
        params.put("device", deviceObject)
        params.put("user", userObject)
        // Purchase time is in milliseconds and is sent in seconds; 1700000000123 becomes
        // 1700000000.
        params.put("createTime", purchase.purchaseTime / 1000)
        params.put("transactionId", purchase.receipt)
        params.put("developerPayload", purchase.payload)
        params.put("transactionReceipt", purchaseToken)
        params.put("isSubscription", "subs" == product.getType())

        // Promo code stored by launchBillingFlow for this sku.
        val promoCode = getPayloadStorage().getPromoCode(product.getSku())
        if (MRGSStringUtils.isNotEmpty(promoCode)) {
            params.put("promocode", promoCode)
        }

        if (DeviceUtils.hasAppsFlyerId()) {
            params.put("appsflyerId", DeviceUtils.getAppsFlyerId())
        }

        val appId = MRGSApplication.getInstance().appId
        // The cast requires the running service to be MRGServiceImpl, because the payments URL
        // comes from its host.
        val service = MRGService.getInstance() as MRGServiceImpl
        val host = service.host
        val url = host.paymentsGoogle(appId)

        return HttpRequest.Builder()
            .url(url)
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, params.toString()))
            .build()
    }

    /**
     * Запускает флоу покупки в UI потоке
     * @param activity context clients activity to launch purchase Ui flow
     * @param request the purchase request details
     */
    internal fun launchBillingFlow(
        activity: Activity,
        request: PurchaseRequest<BillingProductDetails>,
        subscriptionUpdate: BillingFlowParams.SubscriptionUpdateParams? = null
    ) {
        // Runs on the UI thread once connected. Only when the flow launches is the request
        // remembered and its payload stored.
        val productDetails = request.getProduct()
        val runBillingFlow = Runnable {
            val productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails.getDetails())
            // A one-time product's offer comes with its details; only subscriptions name theirs.
            if (productDetails.getOfferToken().isNotEmpty()) {
                productDetailsParamsBuilder.setOfferToken(productDetails.getOfferToken())
            }
            val productDetailsParams = productDetailsParamsBuilder.build()

            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))

            val userId = request.getUserId()
            // An empty account id falls back to the md5 of the user id.
            var obfuscatedAccountId = request.getProps().obfuscatedAccountId
            if (MRGSStringUtils.isEmpty(obfuscatedAccountId)) {
                obfuscatedAccountId = MRGS.md5(userId)
            }
            if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId)) {
                billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId!!)
            }

            val obfuscatedProfileId = request.getProps().obfuscatedProfileId
            // The profile id is sent only together with a non-empty account id.
            if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId) && MRGSStringUtils.isNotEmpty(
                    obfuscatedProfileId
                )
            ) {
                billingFlowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId!!)
            }

            // Present only for subscription replacement; ordinary purchases leave it unset.
            subscriptionUpdate?.let { billingFlowParamsBuilder.setSubscriptionUpdateParams(it) }

            BillingMetrics.logPurchasingEvent()

            val billingResult =
                billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build())
            // OK means only that the purchase UI opened. The outcome arrives later in
            // onPurchasesUpdated, which is why pendingRequest is set here.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                pendingRequest = request

                val sku = productDetails.getSku()
                val payload = request.getPayload()
                val promoCode = request.getProps().promoCode
                // Saved by sku so that later purchase processing and restore can find the payload
                // with getDeveloperPayload(productId).
                getPayloadStorage().savePayload(sku, userId, payload, promoCode)
            } else {
                val debugMessage = billingResult.debugMessage
                // Prefers the client's debug message; otherwise it reports the bare response code.
                val errorMessage =
                    if (MRGSStringUtils.isNotEmpty(debugMessage)) "launchBillingFlow with debugMessage: $debugMessage"
                    else "launchBillingFlow with responseCode: ${billingResult.responseCode}"
                val error: MRGSError = MRGSBillingError.google(
                    billingResult.responseCode,
                    errorMessage
                )
                onPurchaseFailed(productDetails, null, null, error)
            }
        }
        runWhenConnected(runBillingFlow)
    }

    private fun acknowledgePurchase(
        purchase: PurchaseRecord,
        product: BillingProductDetails,
        data: JsonPurchaseResult
    ) {
        val acknowledgePurchase = Runnable {
            // An already acknowledged purchase, for example one found again by restore, goes
            // straight to completion without a client call.
            if (purchase.isAcknowledged) {
                completePurchase(product, purchase, data)
                return@Runnable
            }

            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            // Completes only on OK. Any other code fails the purchase with the client's result in
            // the message.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    completePurchase(product, purchase, data)
                    return@acknowledgePurchase
                }

                val error = MRGSBillingError.google(
                    billingResult.responseCode,
                    "onAcknowledgePurchaseResponse with error: $billingResult"
                )
                BillingMetrics.logConsumingFailedEvent()
                onPurchaseFailed(product, purchase, data, error)
            }
        }

        // Started on a background thread; the client reports the result to the callback.
        MRGSThreadUtil.invokeInBackground(acknowledgePurchase)
    }

    private fun consumePurchase(
        purchase: PurchaseRecord,
        product: BillingProductDetails,
        data: JsonPurchaseResult
    ) {
        val consumePurchase = Runnable {
            val consumeParams: ConsumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // The returned token is not used. Completion depends only on the response code.
            billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    completePurchase(product, purchase, data)
                    return@consumeAsync
                }

                val error = MRGSBillingError.google(
                    billingResult.responseCode,
                    "consumeAsync with error: $billingResult"
                )
                BillingMetrics.logConsumingFailedEvent()
                onPurchaseFailed(product, purchase, data, error)
            }
        }

        MRGSThreadUtil.invokeInBackground(consumePurchase)
    }

    private fun runWhenConnected(runnable: Runnable) {
        // The action is queued before connecting so onBillingSetupFinished drains it. If a
        // connection is already in progress, the action is only queued. Queued actions also run
        // after a failed setup, so they must cope with a client that is not ready.
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            this.pendingActions.add(runnable)
            this.connectToService()
        }
    }

    private fun queryAllPurchases() {
        // Owned purchases are queried for one-time products first, then subscriptions, one query
        // at a time.
        val collector = PurchaseCollector(billingClient, Arrays.asList("inapp", "subs"))

        collector.collect { result -> onPurchasesRestored(result) }
    }

    private fun onPurchasesRestored(purchases: List<Purchase>) {
        val result: MutableList<PurchaseRecord> = ArrayList()
        for (purchase in purchases) {
            // Only the first product id of each purchase is used to look up the stored payload.
            val productId = purchase.products[0]
            val payload = if (productId != null) getPayloadStorage().getDeveloperPayload(productId) else ""

            result.add(PurchaseRecord(purchase, payload))
        }

        onTransactionsRestored(ArrayList(result))
    }

    private fun processPurchasesInBackground(purchases: List<Purchase>) {
        // The list is copied before being handed to the background thread, so later changes to the
        // caller's list do not affect processing.
        val list = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground { processPurchases(list) }
    }

    private fun processPurchases(purchases: LinkedList<Purchase>) {
        for (purchase in purchases) {
            val productId = purchase.products[0]
            // A purchase whose first product id is not in the loaded cache fails with an
            // unknown-product error under a placeholder product and is not validated.
            val product = getProduct(productId)
            val payload = if (productId != null) getPayloadStorage().getDeveloperPayload(productId) else ""
            val purchaseItem = PurchaseRecord(purchase, payload)
            if (product == null) {
                onPurchaseFailed(BillingProduct(productId), purchaseItem, null,
                    MRGSBillingError.unknownProduct(productId))
                continue
            }
            // PURCHASED goes to validation, PENDING is reported as pending, and UNSPECIFIED_STATE
            // fails the purchase.
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> validatePurchase(product, purchaseItem)
                Purchase.PurchaseState.PENDING -> {
                    BillingMetrics.logPendingEvent()
                    markPurchasePending(product, purchaseItem)
                }
                Purchase.PurchaseState.UNSPECIFIED_STATE ->
                    onPurchaseFailed(product, purchaseItem, null, MRGSBillingError.MRGSBillingError(
                        0, "proceedPurchase UNSPECIFIED_STATE")
                    )
            }
        }
    }

    private fun connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=$isConnected connecting=$isConnecting")
        // Does nothing while connected or connecting, so repeated calls start at most one
        // connection.
        if (!isConnected && !isConnecting) {
            isConnecting = true
            MRGSLog.d("MRGSBilling startConnection")
            executor.execute {
                try {
                    // An exception from startConnection becomes a synthetic ERROR setup result.
                    // This clears isConnecting and still drains the queued actions.
                    billingClient.startConnection(this)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSBilling connection failed: " + e.message, e)
                    var message = e.message
                    if (MRGSStringUtils.isEmpty(message)) {
                        message = "Couldn't make the billing connection"
                    }
                    onBillingSetupFinished(
                        BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage(message).build()
                    )
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected")
        isConnected = false
        isConnecting = false
        // Reconnects at once only while the app is active. Otherwise the next runWhenConnected
        // reconnects on demand.
        if (MRGService.getInstance().isAppActive) {
            connectToService()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        isConnecting = false
        // Any code other than OK leaves the client marked disconnected, so later calls try to
        // connect again.
        isConnected = billingResult.responseCode == BillingClient.BillingResponseCode.OK

        if (!isConnected) {
            MRGSLog.d("MRGSBilling can not connect to billing service ${billingResult.debugMessage}")
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished")
        }

        // Takes a snapshot of the queue and clears it, then runs each action on the UI thread in
        // the order it was queued.
        val actions: Queue<Runnable> = LinkedList(this.pendingActions)
        this.pendingActions.clear()
        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll())
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (purchases != null) {
            // Every non-null purchase list is passed to tracking as a copy, whatever the response
            // code.
            MRGSMobTrackingDispatcher.dispatchPurchaseUpdated(billingResult.responseCode, ArrayList(purchases))
        }
        // A purchase list is required for success. OK with a null list falls through to the
        // failure branch and fails the pending request's product.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent()
            processPurchasesInBackground(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent()
            if (purchases != null && !purchases.isEmpty()) {
                for (purchase in purchases) {
                    val productId = purchase.products[0]
                    val product = getProduct(productId) ?: BillingProduct(productId)
                    val payload = pendingRequest?.getPayload()
                    onPurchaseCancelled(product, PurchaseRecord(purchase, payload))
                }
            } else {
                // With no purchases, the cancel goes to the last launched product, or to a
                // placeholder named "unknown" if none was launched.
                if (pendingRequest != null) {
                    onPurchaseCancelled(pendingRequest!!.getProduct(), null)
                } else {
                    onPurchaseCancelled(BillingProduct("unknown"), null)
                }
            }
        } else {
            BillingMetrics.logFailedEvent()
            val debugMessage = billingResult.debugMessage
            val errorMessage =
                if (MRGSStringUtils.isNotEmpty(debugMessage)) "onPurchasesUpdated with debugMessage: $debugMessage"
                else "onPurchasesUpdated with responseCode: ${billingResult.responseCode}"
            val error: MRGSError = MRGSBillingError.google(
                billingResult.responseCode,
                errorMessage
            )
            // Each returned purchase fails with the same error. With none, the failure is
            // attributed as in the cancel case.
            if (purchases != null && !purchases.isEmpty()) {
                for (purchase in purchases) {
                    val productId = purchase.products[0]
                    val product = getProduct(productId) ?: BillingProduct(productId)
                    val payload = pendingRequest?.getPayload()
                    onPurchaseFailed(product, PurchaseRecord(purchase, payload), null, error)
                }
            } else {
                if (pendingRequest != null) {
                    onPurchaseFailed(pendingRequest!!.getProduct(), null, null, error)
                } else {
                    onPurchaseFailed(BillingProduct("unknown"), null, null, error)
                }

            }
        }
    }

    private fun isBillingReady(): Boolean {
        // Both this object's setup flag and the client's own readiness must hold.
        val isAvailable = isConnected && billingClient.isReady
        MRGSLog.d("MRGSBilling isBillingAvailable: $isAvailable")
        return isAvailable
    }
}
