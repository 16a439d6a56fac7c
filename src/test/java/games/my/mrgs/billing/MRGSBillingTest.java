package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StoreAnswers;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;
import com.my.sjustice.StartActivity;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.billing.internal.BillingProductDetails;
import games.my.mrgs.billing.internal.GooglePlayBilling;
import games.my.mrgs.billing.internal.PurchaseQueryKtKt;
import games.my.mrgs.utils.MRGSPair;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {
    private static final int OK = BillingClient.BillingResponseCode.OK;
    private final Recorder delegate = new Recorder();
    private ActivityController<StartActivity> app;

    /** What the game hears, one line per callback. */
    static final class Recorder implements MRGSBillingDelegate {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> purchases = new CopyOnWriteArrayList<>();

        private void purchase(String kind, MRGSBillingEntities.MRGSBankPurchaseResult result) {
            purchases.add(result);
            events.add(kind + " " + result.getProductId() + (result.isError() ? " " + result.getError().getErrorCode() + " " + result.getError().getErrorText() : ""));
        }

        @Override public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse r) { events.add("products " + r.getValidItems().size() + " invalid " + r.getInvalidItems()); }
        @Override public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse r) { events.add("productsError " + r.getError().getErrorCode()); }
        @Override public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { purchase("success", r); }
        @Override public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { purchase("failed", r); }
        @Override public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { purchase("cancelled", r); }
        @Override public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { purchase("pending", r); }
        @Override public void onTransactionsRestoreCompleted() { events.add("restored"); }

        String waitFor(String prefix) {
            AppRun.waitFor(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
            final String event = events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
            events.remove(event);
            return event;
        }
    }

    /** The config turns the new billing on. */
    private GooglePlayBilling startGooglePlayBilling() throws Exception {
        app = AppRun.startWithConfig("{\"newBilling\":true}");
        MRGSBilling.getInstance().setDelegate(delegate);
        return (GooglePlayBilling) AppRun.get(MRGSBilling.getInstance(), "base");
    }

    private static void loadProducts(GooglePlayBilling billing) throws Exception {
        final List<MRGSBillingProduct> products = new ArrayList<>();
        products.add(new BillingProductDetails(StoreAnswers.inAppProduct("gems_100", 1990000, "USD", "$1.99"), "cons"));
        products.add(new BillingProductDetails(StoreAnswers.inAppProduct("vip", 4990000, "USD", "$4.99"), "non-cons"));
        billing.onProductsLoaded(products, new LinkedList<>());
    }

    private static int validations() {
        return (int) StandInServer.get().requests().stream().filter(r -> r.path.startsWith("/api/v1/payments/google/")).count();
    }

    @Test
    public void theModuleStartsTheBillingTheConfigChooses() throws Exception {
        StandInServer.get().putConfig(AppRun.APP_ID, null);
        AppRun.start();
        assertTrue(AppRun.get(MRGSBilling.getInstance(), "base") instanceof SkuDetailsBilling);
        assertEquals("my-games", MRGSMyGamesBilling.getInstance().getBillingName());

        final GooglePlayBilling billing = startGooglePlayBilling();
        assertEquals("google", MRGSBilling.getInstance().getBillingName());
        assertFalse(MRGSBilling.getInstance().isBillingAvailable(MRGService.getAppContext()));
    }

    @Test
    public void productsAreRequestedLoadedAndAutoRestored() throws Exception {
        final GooglePlayBilling billing = startGooglePlayBilling();
        MRGSBilling.getInstance().requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        assertEquals("productsError 3", delegate.waitFor("productsError"));
        MRGSBilling.getInstance().requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest("gems_100", "cons"));
        assertEquals("productsError " + (MRGSBillingError.GOOGLE_BASE + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED),
                delegate.waitFor("productsError"));

        MRGSBilling.getInstance().autoRestoreTransactions(true);
        loadProducts(billing);
        assertEquals("products 2 invalid []", delegate.waitFor("products "));
        assertEquals(2, MRGSBilling.getInstance().getLoadedProducts().size());
        assertEquals("$4.99", MRGSBilling.getInstance().getProductInfo("vip").getPrice());
        delegate.waitFor("restored");
    }

    @Test
    public void buyingChecksItsRequestFirst() throws Exception {
        final GooglePlayBilling billing = startGooglePlayBilling();
        loadProducts(billing);
        final MRGSBilling bank = MRGSBilling.getInstance();
        MRGSUsers.getInstance().setCurrentUserId(null);
        bank.buyItem("");
        assertEquals("failed unknown 3 Sku/ProductId can not be null or empty.", delegate.waitFor("failed"));
        bank.buyItem((MRGSBillingEntities.MRGSBankPurchaseRequest) null);
        assertEquals("failed unknown 3 MRGSBankPurchaseRequest can not be null.", delegate.waitFor("failed"));
        bank.buyItem("absent");
        assertTrue(delegate.waitFor("failed").startsWith("failed absent 1 Couldn't find absent in cache."));
        bank.buyItem("vip");
        assertEquals("failed vip " + MRGSBillingError.UNKNOWN_USER + " " + MRGSBillingError.unknownUser().getErrorText(), delegate.waitFor("failed"));

        MRGSUsers.getInstance().setCurrentUserId("pilot-7");
        bank.buyItem("vip", new String(new char[128]).replace('\0', 'ж'));
        assertEquals("failed vip 1 Couldn't start purchasing, cause: developerPayload length exceeded (MAX 255)", delegate.waitFor("failed"));

        app.pause().stop().destroy();
        bank.buyItem("vip");
        assertEquals("failed vip 1 Couldn't start purchasing, cause: activity is null.", delegate.waitFor("failed"));
    }

    @Test
    public void aPurchaseIsValidatedByTheBackend() throws Exception {
        final GooglePlayBilling billing = startGooglePlayBilling();
        loadProducts(billing);
        MRGSUsers.getInstance().setCurrentUserId("pilot-7");
        MRGSBilling.getInstance().buyItem("vip", "order-for-pilot-7");
        assertTrue(delegate.waitFor("failed vip").contains(" launchBillingFlow with"));
        delegate.waitFor("failed unknown");

        // the store answers with the purchase: unpaid, then paid
        billing.onPurchasesUpdated(StoreAnswers.result(OK), List.of(StoreAnswers.purchase("vip", "tok-vip", 0, true)));
        assertEquals("failed vip 5 Purchase validation failed: Purchase is not paid", delegate.waitFor("failed"));
        StandInServer.get().markPaid("tok-vip");
        billing.onPurchasesUpdated(StoreAnswers.result(OK), List.of(StoreAnswers.purchase("vip", "tok-vip", 0, true)));
        assertEquals("success vip", delegate.waitFor("success"));
        final MRGSBillingEntities.MRGSBankTransaction transaction = delegate.purchases.stream().filter(r -> !r.isError()).findFirst().get().getTransaction();
        assertEquals("tok-vip", transaction.getTransactionId());
        assertEquals(4.99, transaction.getUsd(), 0.0001);
        assertTrue(transaction.isFirstForUser());
        final JSONObject sent = StandInServer.get().requests().stream().filter(r -> r.path.startsWith("/api/v1/payments/google/"))
                .reduce((a, b) -> b).get().json();
        assertEquals("sig-tok-vip", new JSONObject(sent.getString("transactionReceipt")).getString("signature"));
        assertTrue(new JSONObject(sent.getString("transactionReceipt")).getString("data").contains("\"purchaseToken\":\"tok-vip\""));
        assertEquals("pilot-7", sent.getJSONObject("user").getString("userId"));

        // a validated non-consumable is answered from the cache
        final int asked = validations();
        billing.onPurchasesUpdated(StoreAnswers.result(OK), List.of(StoreAnswers.purchase("vip", "tok-vip", 0, true)));
        assertEquals("success vip", delegate.waitFor("success"));
        assertEquals(asked, validations());

        billing.onPurchasesUpdated(StoreAnswers.result(OK), List.of(StoreAnswers.purchase("gems_100", "tok-pending", 4, false)));
        assertEquals("pending gems_100", delegate.waitFor("pending"));
        billing.onPurchasesUpdated(StoreAnswers.result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("cancelled unknown 0 User canceled purchase", delegate.waitFor("cancelled"));

        // a paid consumable is consumed at the store, which this device lacks
        StandInServer.get().markPaid("tok-gems");
        billing.onPurchasesUpdated(StoreAnswers.result(OK), List.of(StoreAnswers.purchase("gems_100", "tok-gems", 0, false)));
        assertTrue(delegate.waitFor("failed gems_100").contains("consumeAsync with error"));
    }

    @Test
    public void validationAnswersThatAreNotAVerdictFail() throws Exception {
        final GooglePlayBilling billing = startGooglePlayBilling();
        loadProducts(billing);
        final String path = "/api/v1/payments/google/" + AppRun.APP_ID;
        final String[][] answers = {
                {"500", "", "failed vip " + MRGSBillingError.UNREACHABLE_SERVER},
                {"200", "not json", "failed vip 1 Couldn't parse server response"},
                {"500", "{\"valid\":false,\"message\":\"store says no\"}", "failed vip 5 Purchase validation failed: store says no"},
        };
        int token = 0;
        for (String[] answer : answers) {
            StandInServer.get().answerNext(path, Integer.parseInt(answer[0]), answer[1]);
            billing.onPurchasesUpdated(StoreAnswers.result(OK), List.of(StoreAnswers.purchase("vip", "tok-" + token++, 0, true)));
            assertTrue(answer[2], delegate.waitFor("failed").startsWith(answer[2]));
        }
        final android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                MRGService.getAppContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        billing.onPurchasesUpdated(StoreAnswers.result(OK), List.of(StoreAnswers.purchase("vip", "tok-offline", 0, true)));
        assertEquals("failed vip " + MRGSBillingError.UNREACHABLE_SERVER + " Couldn't reach the validation server: No network", delegate.waitFor("failed"));
    }

    @Test
    public void aRestoreValidatesEachPurchaseAndEndsOnce() throws Exception {
        final GooglePlayBilling billing = startGooglePlayBilling();
        loadProducts(billing);
        StandInServer.get().markPaid("tok-restored");
        MRGSBilling.getInstance().restoreTransaction();
        // the store's answer: two purchases, one of them unpaid
        final ArrayList<games.my.mrgs.billing.internal.PurchaseRecord> restored = new ArrayList<>();
        restored.add(new games.my.mrgs.billing.internal.PurchaseRecord(StoreAnswers.purchase("vip", "tok-restored", 0, true), null));
        restored.add(new games.my.mrgs.billing.internal.PurchaseRecord(StoreAnswers.purchase("vip", "tok-unpaid", 0, true), null));
        billing.onTransactionsRestored(restored);
        delegate.waitFor("restored");
        assertTrue(delegate.events.contains("success vip"));
        assertTrue(delegate.events.stream().anyMatch(e -> e.startsWith("failed vip 5")));
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(delegate.events.contains("restored"));
    }

    @Test
    public void availabilityPromoCodeSubscriptionsAndChangingOne() throws Exception {
        final GooglePlayBilling billing = startGooglePlayBilling();
        final Activity activity = (Activity) MRGService.getInstance().getCurrentActivity();
        final List<Boolean> available = new ArrayList<>();
        MRGSBilling.getInstance().isBillingAvailable(activity, available::add);
        AppRun.waitFor(() -> !available.isEmpty());
        assertEquals(List.of(false), available);

        MRGSBilling.getInstance().redeemPromoCode("SPRING24");
        assertEquals("https://play.google.com/redeem?code=SPRING24", shadowOf(activity).getNextStartedActivity().getDataString());
        MRGSBilling.getInstance().openSubscriptionManager(activity);
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.my.space.justice",
                shadowOf(activity).getNextStartedActivity().getDataString());

        loadProducts(billing);
        MRGSUsers.getInstance().setCurrentUserId("pilot-7");
        final MRGSBillingEntities.MRGSBankPurchaseRequest change = new MRGSBillingEntities.MRGSBankPurchaseRequest("vip");
        change.setOldSubscriptionId("vip_old");
        MRGSBilling.getInstance().buyItem(change);
        assertTrue(delegate.waitFor("failed vip 3").contains("old subscription ('vip_old') wasn't loaded"));
        change.setOldSubscriptionId("gems_100");
        MRGSBilling.getInstance().buyItem(change);
        assertTrue(delegate.waitFor("failed vip 3").contains("no purchase of 'gems_100'"));
    }

    @Test
    public void beforeInitAndTheMyGamesSubstitution() {
        AppRun.newProcess();
        MRGSBilling.getInstance().setDelegate(delegate);
        assertEquals("unknown", MRGSMyGamesBilling.getInstance().getBillingName());
        MRGSBilling.getInstance().buyItem("vip", "p");
        assertEquals("failed vip 0 billing wasn't initialized", delegate.waitFor("failed"));

        final MRGServiceParams params = MRGServiceParams.init(AppRun.APP_ID, "sj-stand-in-secret", MRGSPlatform.ANDROID);
        params.setBillingSubstitution("my-games");
        MRGService.service(org.robolectric.RuntimeEnvironment.getApplication(), params);
        assertEquals("my-games", MRGSBilling.getInstance().getBillingName());
        MRGSBilling.getInstance().requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest("vip", "non-cons"));
        assertEquals("productsError 0", delegate.waitFor("productsError"));
    }

    @Test
    public void theOldBillingChecksReceiptsThroughTheTransferBuffer() throws Exception {
        StandInServer.get().putConfig(AppRun.APP_ID, null);
        AppRun.start();
        MRGSBilling.getInstance().setDelegate(delegate);
        MRGSUsers.getInstance().setCurrentUserId("pilot-7");
        final SkuDetailsBilling billing = (SkuDetailsBilling) AppRun.get(MRGSBilling.getInstance(), "base");
        final SkuDetails coins = new SkuDetails(new JSONObject().put("productId", "coins").put("type", "inapp").put("price", "$0.99")
                .put("price_amount_micros", 990000).put("price_currency_code", "USD").put("title", "Coins").toString());
        billing.onSkusLoaded(Set.of(new MRGSPair<>("coins", "non-cons")), List.of(coins));
        assertEquals("products 1 invalid []", delegate.waitFor("products"));

        billing.onPurchasesUpdated(StoreAnswers.result(OK), List.of(StoreAnswers.purchase("coins", "tok-coins", 0, true)));
        assertEquals("failed coins 5 [SrvAns]Purchase is not paid", delegate.waitFor("failed"));
        StandInServer.get().markPaid("tok-coins");
        billing.onPurchasesUpdated(StoreAnswers.result(OK), List.of(StoreAnswers.purchase("coins", "tok-coins", 0, true)));
        assertEquals("success coins", delegate.waitFor("success"));
    }

    @Test
    public void theOneStoreQueryAnswersOnceWithBothTypes() {
        final List<String> answers = new ArrayList<>();
        final PurchaseData gems = new PurchaseData("{\"productId\":\"gems\"}");
        final PurchaseData vip = new PurchaseData("{\"productId\":\"vip\"}");
        PurchaseQueryKtKt.queryAllPurchases(new PurchaseClient(Map.of("inapp", List.of(gems), "subscription", List.of(vip))),
                (IapResult result, List<PurchaseData> purchases) -> answers.add(result.isFailure() + " " + purchases.size()));
        PurchaseQueryKtKt.queryAllPurchases(new PurchaseClient(Map.of("inapp", List.of(gems))),
                (IapResult result, List<PurchaseData> purchases) -> answers.add(result.isFailure() + " " + purchases));
        assertEquals(List.of("false 2", "true null"), answers);
    }
}
