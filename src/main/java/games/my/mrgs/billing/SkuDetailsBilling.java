/*
 * Sells Google Play products through the BillingClient's SkuDetails calls and reports every
 * outcome to the delegate on the UI thread. Each store call first goes through whenConnected,
 * which queues work until the client has connected and then runs it on the UI thread. Product
 * queries fill the products cache, which both buyItem and restoreTransaction need first. Bought or
 * restored purchases are parked in checking under their token and sent to the backend;
 * onReceiptChecked or onReceiptCheckFailed take them out again, consume or acknowledge them, and
 * report the result. A restore ends when checking becomes empty.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.JsonPurchaseResult;
import games.my.mrgs.billing.internal.PurchaseRecord;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Google Play billing on SkuDetails, for apps still on the old billing. Each purchase is checked by
 * the backend through the transfer buffer ("BankCheckReceipt"); the billing module hands the
 * answers back through {@link BillingWrapper}.
 */
final class SkuDetailsBilling extends MRGSBilling implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Built once, with this object as the purchase listener and, on connect, as the state
     * listener; enablePendingPurchases lets the store return pending purchases.
     */
    private final BillingClient client;
    /**
     * Products from all earlier queries, by sku. buyItem sells only products found here, so
     * requestProductsInfo must come first.
     */
    private final Map<String, SkuDetailsProduct> products = new ConcurrentHashMap<>();
    /**
     * Developer payload per sku, stored when a launch succeeds and removed when the purchase
     * completes; a second launch of the same sku overwrites the first payload.
     */
    private final Map<String, String> payloads = new ConcurrentHashMap<>();
    /**
     * Purchases waiting for the backend's receipt answer, by purchase token; the token echoed back
     * in SENDING_PARAMS is the key that takes them out.
     */
    private final Map<String, Purchase> checking = new ConcurrentHashMap<>();
    /**
     * Last product whose buy flow opened; used only to name the product in cancel and failure
     * answers that carry no purchases.
     */
    private volatile SkuDetailsProduct launched;
    /**
     * Work waiting for the connection; read and changed only under this object's lock, together
     * with connecting.
     */
    private final List<Runnable> whenConnected = new ArrayList<>();
    private volatile MRGSBillingDelegate delegate;
    /**
     * When true, every successful product load is followed by a restore.
     */
    private volatile boolean autoRestore;
    /**
     * True from the start of a restore until finishRestore reports its end; a second restore is
     * refused while it is set.
     */
    private volatile boolean restoring;
    /**
     * True while a startConnection call is outstanding, so queued work triggers at most one
     * connection attempt; read and written only under the lock.
     */
    private boolean connecting;

    SkuDetailsBilling(Context context) {
        client = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        this.autoRestore = autoRestore;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        // A null or empty request is reported as a product error with code 3, without touching the
        // store.
        if (request == null || request.isEmpty()) {
            notify(d -> d.onReceiveProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products"))));
            return;
        }
        final List<String> inApp = new ArrayList<>();
        final List<String> subs = new ArrayList<>();
        // Items are split by their type string: only the SUBS product type goes to the
        // subscription query, and any other type, such as "cons", is queried as in-app.
        for (MRGSPair<String, String> item : request.getItems()) {
            (BillingClient.ProductType.SUBS.equals(item.second) ? subs : inApp).add(item.first);
        }
        final List<SkuDetails> found = new ArrayList<>();
        // The two queries run one after the other and share the found list: in-app first, then
        // subscriptions, then onSkusLoaded gets everything. If either query fails, the chain stops
        // there, so the delegate gets one error and no response.
        whenConnected(() -> querySkus(BillingClient.SkuType.INAPP, inApp, found, () ->
                querySkus(BillingClient.SkuType.SUBS, subs, found, () -> onSkusLoaded(request.getItems(), found))));
    }

    @SuppressWarnings("deprecation")
    private void querySkus(String type, List<String> skus, List<SkuDetails> found, Runnable next) {
        // An empty list skips the store call but still moves on, so a request with only
        // subscriptions goes straight to the second query.
        if (skus.isEmpty()) {
            next.run();
            return;
        }
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build(), (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                final MRGSError error = MRGSBillingError.google(result.getResponseCode(), "Error loading skuDetails: " + result.getDebugMessage());
                notify(d -> d.onReceiveProductsError(BankProductsResponse.newInstance(error)));
                return;
            }
            // A null details list counts as no products found, not as an error.
            if (details != null) {
                found.addAll(details);
            }
            next.run();
        });
    }

    /**
     * The store answered the product query.
     */
    void onSkusLoaded(Set<MRGSPair<String, String>> requested, List<SkuDetails> found) {
        final List<MRGSBillingProduct> loaded = new ArrayList<>();
        // Maps each requested sku to the type the game gave it, since SkuDetails doesn't carry
        // "cons"; a found sku missing from the request gets a null type.
        final Map<String, String> types = new HashMap<>();
        for (MRGSPair<String, String> item : requested) {
            types.put(item.first, item.second);
        }
        for (SkuDetails details : found) {
            final SkuDetailsProduct product = SkuDetailsProduct.create(details, types.get(details.getSku()));
            // A product replaces any earlier cache entry for the same sku; entries are never
            // removed.
            products.put(product.getSku(), product);
            loaded.add(product);
        }
        final List<String> invalid = new LinkedList<>();
        // Invalid means not in the cache after this load, so a sku cached by an earlier request
        // counts as valid even if this query didn't return it.
        for (MRGSPair<String, String> item : requested) {
            if (!products.containsKey(item.first)) {
                invalid.add(item.first);
            }
        }
        notify(d -> d.onReceiveProductsResponse(BankProductsResponse.newInstance(loaded, invalid)));
        // Auto-restore follows every successful load; restoreTransaction still returns early if
        // the cache is empty or a restore is already running.
        if (autoRestore) {
            MRGSThreadUtil.runOnUiThread(this::restoreTransaction);
        }
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        // Returns a copy, so callers can't change the cache, and later loads don't alter a list
        // already returned.
        return new ArrayList<>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // A null id gives null, because ConcurrentHashMap doesn't accept null keys.
        return productId != null ? products.get(productId) : null;
    }

    @Override
    public void buyItem(String productId) {
        buyItem(productId, null);
    }

    @Override
    public void buyItem(String productId, String devPayload) {
        // Both short forms end here with a request object.
        buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, devPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // String.valueOf turns a null product id into the text "null", which is then looked up
        // like any other sku.
        final SkuDetailsProduct product = request != null ? products.get(String.valueOf(request.getProductId())) : null;
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        // Checks run in this order and the first failure is reported as a failed purchase with no
        // purchase record: unknown product, no current activity, no user id.
        if (product == null) {
            failed(new BillingProduct(request != null ? request.getProductId() : "unknown"), null, MRGSBillingError.MRGSBillingError(1,
                    "Couldn't find the product in cache. Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it."));
        } else if (activity == null) {
            failed(product, null, MRGSBillingError.MRGSBillingError(1, "Couldn't start purchasing, cause: activity is null."));
        } else if (MRGSStringUtils.isEmpty(userId)) {
            failed(product, null, MRGSBillingError.unknownUser());
        } else {
            final String oldSubscriptionId = request.getOldSubscriptionId();
            // The activity and user id are read before the wait for the connection and are used as
            // they were at that moment.
            whenConnected(() -> {
                if (MRGSStringUtils.isEmpty(oldSubscriptionId)) {
                    launch(activity, request, product, userId, null);
                    return;
                }
                // A subscription change names the owned purchase of the old subscription.
                client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
                    // The first owned subscription whose product list contains the old id supplies
                    // the old purchase token. If none matches, the change fails with code 3 and
                    // the query's debug message.
                    for (Purchase purchase : purchases) {
                        if (purchase.getProducts().contains(oldSubscriptionId)) {
                            // Posted to the UI thread, like every launch that comes through
                            // whenConnected.
                            MRGSThreadUtil.runOnUiThread(() -> launch(activity, request, product, userId,
                                    BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(purchase.getPurchaseToken())
                                            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                                            .build()));
                            return;
                        }
                    }
                    failed(product, null, MRGSBillingError.MRGSBillingError(3, "Couldn't change subscription, cause: no purchase of '"
                            + oldSubscriptionId + "' (" + result.getDebugMessage() + ")"));
                });
            });
        }
    }

    private void launch(Activity activity, MRGSBillingEntities.MRGSBankPurchaseRequest request, SkuDetailsProduct product,
                        String userId, BillingFlowParams.SubscriptionUpdateParams update) {
        // The account id sent to the store is the value MRGS.md5 gives for the user id, not the id
        // itself.
        final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSkuDetails(product.getSkuDetails())
                .setObfuscatedAccountId(MRGS.md5(userId));
        if (update != null) {
            builder.setSubscriptionUpdateParams(update);
        }
        // OK here only means the purchase screen opened; the outcome arrives later in
        // onPurchasesUpdated.
        final BillingResult result = client.launchBillingFlow(activity, builder.build());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The payload and the launched product are recorded only after a successful launch, so
            // that onPurchasesUpdated and handle can attach them; an absent payload is stored as
            // an empty string.
            payloads.put(product.getSku(), request.getDeveloperPayload().orElse(""));
            launched = product;
        } else {
            failed(product, null, MRGSBillingError.google(result.getResponseCode(), "launchBillingFlow with debugMessage: " + result.getDebugMessage()));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        final int code = result.getResponseCode();
        // Without purchases, a cancel or failure is reported for the product last launched.
        final SkuDetailsProduct product = launched;
        final String sku = product != null ? product.getSku() : "unknown";
        final String payload = product != null ? payloads.get(sku) : null;
        // An OK code with a null purchase list falls through to the failure branch and is reported
        // as error 1000, which is GOOGLE_BASE plus OK's code 0.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handle(purchase);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel is reported with code 0, the launched product and its stored payload.
            final MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            notify(d -> d.onReceiveCancelledPurchase(new BankPurchaseResult(sku, product, null, error, payload)));
        } else {
            final MRGSError error = MRGSBillingError.google(code, "onPurchasesUpdated with debugMessage: " + result.getDebugMessage());
            notify(d -> d.onReceiveFailedPurchase(new BankPurchaseResult(sku, product, null, error, payload)));
        }
    }

    /**
     * A purchased item is sent to the backend for its receipt check; a pending one is reported.
     */
    private void handle(Purchase purchase) {
        // Only the purchase's first product is used, and the payload is looked up by that sku.
        final String sku = purchase.getProducts().get(0);
        // A purchase of a product not in the cache still gets a bare BillingProduct, so it can be
        // reported.
        final MRGSBillingProduct product = products.containsKey(sku) ? products.get(sku) : new BillingProduct(sku);
        final PurchaseRecord record = new PurchaseRecord(purchase, payloads.get(sku));
        // Pending purchases are reported, but they are neither parked in checking nor sent to the
        // backend, so they never hold up the end of a restore.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            notify(d -> d.onReceivePendingPurchase(BillingUtils.toPurchaseResult(product, record, null)));
            return;
        }
        // Parked before sending, so the answer finds the purchase by the token that comes back in
        // SENDING_PARAMS.
        checking.put(purchase.getPurchaseToken(), purchase);
        // The request goes to the transfer buffer with the action in GET, the purchase's store
        // data in POST, and the token in SENDING_PARAMS, so the answer can be matched to this
        // purchase; a missing user id is sent as an empty string.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap("action", "BankCheckReceipt"))
                .addObject("POST", new MRGSMap()
                        .addObject("productId", sku)
                        .addObject("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))
                        .addObject("transactionId", purchase.getPurchaseToken())
                        .addObject("orderId", purchase.getOrderId())
                        .addObject("developerPayload", record.getPayload())
                        .addObject("signature", purchase.getSignature())
                        .addObject("data", purchase.getOriginalJson()))
                .addObject("SENDING_PARAMS", new MRGSMap("purchaseToken", purchase.getPurchaseToken())));
    }

    void onReceiptChecked(JsonPurchaseResult result, MRGSMap context) {
        // checked removes the purchase from checking, so an answer with no token, or with one
        // already used, is dropped and each purchase is finished at most once.
        final Purchase purchase = checked(context);
        if (purchase == null) {
            return;
        }
        final String sku = purchase.getProducts().get(0);
        final SkuDetailsProduct product = products.get(sku);
        final PurchaseRecord record = new PurchaseRecord(purchase, payloads.get(sku));
        // An invalid answer, or a valid one for a sku not in the cache, is a validation failure;
        // the purchase is then neither consumed nor acknowledged.
        if (!result.isValid() || product == null) {
            failed(product != null ? product : new BillingProduct(sku), record, MRGSBillingError.validationFailed(result.getMessage()));
            return;
        }
        // Success is reported only after the consume or acknowledge succeeds, or at once if the
        // purchase is already acknowledged; it also clears the payload and may end a restore.
        final Runnable complete = () -> {
            payloads.remove(sku);
            notify(d -> d.onReceiveSuccessfulPurchase(BillingUtils.toPurchaseResult(product, record, result)));
            finishRestore();
        };
        // Only type "cons" is consumed, which lets it be bought again; every other type,
        // subscriptions included, is acknowledged once.
        if ("cons".equals(product.getType())) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    (consumed, token) -> done(consumed, product, record, complete));
        } else if (purchase.isAcknowledged()) {
            complete.run();
        } else {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    acknowledged -> done(acknowledged, product, record, complete));
        }
    }

    /**
     * A failed check is reported as a failed purchase with the given error; the purchase stays
     * unconsumed and unacknowledged.
     */
    void onReceiptCheckFailed(MRGSError error, MRGSMap context) {
        final Purchase purchase = checked(context);
        if (purchase != null) {
            final String sku = purchase.getProducts().get(0);
            failed(products.containsKey(sku) ? products.get(sku) : new BillingProduct(sku), new PurchaseRecord(purchase, payloads.get(sku)), error);
        }
    }

    private Purchase checked(MRGSMap context) {
        // The token is read from the SENDING_PARAMS that handle attached to the request, under
        // purchaseToken.
        final Object token = context != null ? context.getFromPath("SENDING_PARAMS", "purchaseToken") : null;
        return token != null ? checking.remove(token.toString()) : null;
    }

    /**
     * A store error here reports the purchase as failed with GOOGLE_BASE plus the code, even
     * though the backend accepted it.
     */
    private void done(BillingResult result, MRGSBillingProduct product, PurchaseRecord record, Runnable complete) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            complete.run();
        } else {
            failed(product, record, MRGSBillingError.google(result.getResponseCode(), "consume/acknowledge with error: " + result.getDebugMessage()));
        }
    }

    /**
     * Every failure also tries to end a running restore, because the failed purchase may have been
     * the last one waiting.
     */
    private void failed(MRGSBillingProduct product, PurchaseRecord record, MRGSError error) {
        MRGSLog.d("MRGSBilling#purchaseFailed: " + product + ", error: " + error);
        notify(d -> d.onReceiveFailedPurchase(BillingUtils.toPurchaseResult(product, record, null, error)));
        finishRestore();
    }

    @Override
    public void restoreTransaction() {
        // Nothing is restored before products are loaded, and a call made during a restore is
        // ignored.
        if (products.isEmpty() || restoring) {
            return;
        }
        restoring = true;
        // The subscription query runs inside the in-app query's callback, so both lists are in
        // hand before any purchase is handled.
        whenConnected(() -> client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inAppResult, inApp) ->
                client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
                    final List<Purchase> all = new ArrayList<>(inApp);
                    all.addAll(subs);
                    // every restored purchase waits for its check before the first answer can end the restore
                    for (Purchase purchase : all) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                            checking.put(purchase.getPurchaseToken(), purchase);
                        }
                    }
                    // handle then sends each purchase for checking; pending ones are only
                    // reported.
                    for (Purchase purchase : all) {
                        handle(purchase);
                    }
                    // Ends the restore at once when nothing was parked, for example when the user
                    // owns nothing or every purchase is pending; otherwise the last receipt answer
                    // ends it.
                    finishRestore();
                })));
    }

    /**
     * The restore ends once no restored purchase waits for its receipt check.
     */
    private void finishRestore() {
        // A success or failure outside a restore finds restoring false and reports nothing.
        if (restoring && checking.isEmpty()) {
            restoring = false;
            notify(MRGSBillingDelegate::onTransactionsRestoreCompleted);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Only reports whether the client is connected right now; it doesn't start a connection,
        // so it stays false until some store call has connected.
        return client.isReady();
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        // Waits until a connection attempt finishes, then answers with the client's state, so a
        // failed setup answers false.
        whenConnected(() -> {
            if (callback != null) {
                callback.onAvailable(client.isReady());
            }
        });
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity != null) {
            // The promo code is URL-encoded into the Play Store redeem page address; without a
            // current activity nothing happens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + Uri.encode(promoCode))));
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        // Opens the Play subscriptions page for this app's package; activity must not be null.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName())));
    }

    @Override
    public String getBillingName() {
        return "google";
    }

    /**
     * Runs the work on the UI thread once the store connection is set up, made or failed.
     */
    private synchronized void whenConnected(Runnable work) {
        // Synchronized, so the readiness check, the queue and the connecting flag change together
        // and never interleave with onBillingSetupFinished draining the queue.
        if (client.isReady()) {
            MRGSThreadUtil.runOnUiThread(work);
            return;
        }
        whenConnected.add(work);
        // Only the first queued item starts a connection; later items wait for the same attempt.
        if (!connecting) {
            connecting = true;
            client.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Queued work runs whatever the result code, and each piece then gets its own store error.
        // The queue is copied and cleared under the lock and posted outside it, so work queued
        // afterwards waits for the next attempt.
        final List<Runnable> work;
        synchronized (this) {
            connecting = false;
            work = new ArrayList<>(whenConnected);
            whenConnected.clear();
        }
        for (Runnable runnable : work) {
            MRGSThreadUtil.runOnUiThread(runnable);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        synchronized (this) {
            // Only clears the flag, so the next whenConnected call starts a new connection; work
            // already queued stays queued until then.
            connecting = false;
        }
    }

    private void notify(DelegateCall call) {
        // The delegate is read once and every call is posted to the UI thread; with no delegate
        // the answer is dropped, not kept for later.
        final MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            MRGSThreadUtil.runOnUiThread(() -> call.on(delegate));
        }
    }

    private interface DelegateCall {
        void on(MRGSBillingDelegate delegate);
    }
}
