/*
 * Checks the MRGSBilling facade against PlayStore and StandInServer. It covers which
 * implementation the config picks, the checks that fail a buy request before the store opens, how
 * validation answers map to delegate callbacks, the store's promo and subscription links,
 * behaviour before init, and a purchase query helper. Every delegate callback becomes a text line
 * in Recorder, and waitFor removes the first line with a given prefix, so tests consume events by
 * prefix rather than in strict order. Setup and product loading are shared with
 * PlayStoreBillingTest, which registers four products. loadProducts must run before any buy that
 * is meant to reach the store.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;
import com.my.sjustice.StartActivity;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.billing.internal.GooglePlayBilling;
import games.my.mrgs.billing.internal.PurchaseQueryKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlayStore;
import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {
    /**
     * Each test instance has its own Recorder, and startBilling registers it as the delegate.
     */
    private final Recorder delegate = new Recorder();
    /**
     * Kept so that a test can destroy the activity and then check that buying fails.
     */
    private ActivityController<StartActivity> app;

    /** What the game hears, one line per callback. */
    static final class Recorder implements MRGSBillingDelegate {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Keeps every purchase result, errors included, so a test can still read a success's
         * transaction after waitFor has removed its text line.
         */
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> purchases = new CopyOnWriteArrayList<>();

        /**
         * A line is the kind, then the product id, then the error code and text when the result is
         * an error. This gives "success vip" or "failed vip 1 Couldn't ...".
         */
        private void purchase(String kind, MRGSBillingEntities.MRGSBankPurchaseResult result) {
            purchases.add(result);
            events.add(kind + " " + result.getProductId() + (result.isError() ? " " + result.getError().getErrorCode() + " " + result.getError().getErrorText() : ""));
        }

        /**
         * Valid items are only counted, but invalid ids are listed, as in "products 4 invalid
         * [absent]".
         */
        @Override public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse r) { events.add("products " + r.getValidItems().size() + " invalid " + r.getInvalidItems()); }
        @Override public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse r) { events.add("productsError " + r.getError().getErrorCode()); }
        @Override public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { purchase("success", r); }
        @Override public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { purchase("failed", r); }
        @Override public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { purchase("cancelled", r); }
        @Override public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { purchase("pending", r); }
        @Override public void onTransactionsRestoreCompleted() { events.add("restored"); }

        /**
         * Matches by prefix, so "failed" takes the oldest failure for any product. A timeout from
         * AppRun.waitFor is rethrown together with the events seen so far.
         */
        String waitFor(String prefix) {
            try {
                AppRun.waitFor(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
            } catch (AssertionError e) {
                throw new AssertionError("no \"" + prefix + "\" in " + events);
            }
            // remove(Object) drops the first equal string, which is the one just found. Later
            // duplicates stay for later calls.
            final String event = events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
            events.remove(event);
            return event;
        }
    }

    /**
     * Returns the wrapper's "base" field so that a test can check which implementation the config
     * chose.
     */
    private MRGSBilling startBilling(boolean newBilling) throws Exception {
        app = PlayStoreBillingTest.startBilling(newBilling, delegate);
        return (MRGSBilling) AppRun.get(MRGSBilling.getInstance(), "base");
    }

    private void loadProducts() {
        PlayStoreBillingTest.loadProducts(delegate);
    }

    /**
     * Counts validation calls by path prefix. A test compares the count before and after to show
     * that a cached answer made no new request.
     */
    private static int validations() {
        return (int) StandInServer.get().requests().stream().filter(r -> r.path.startsWith("/api/v1/payments/google/")).count();
    }

    @Test
    public void theModuleStartsTheBillingTheConfigChooses() throws Exception {
        // Without the newBilling flag the older SkuDetails billing starts and the MyGames billing
        // name reads "my-games". With the flag, GooglePlayBilling starts and reports "google".
        assertTrue(startBilling(false) instanceof SkuDetailsBilling);
        assertEquals("my-games", MRGSMyGamesBilling.getInstance().getBillingName());

        assertTrue(startBilling(true) instanceof GooglePlayBilling);
        assertEquals("google", MRGSBilling.getInstance().getBillingName());
    }

    @Test
    public void buyingChecksItsRequestFirst() throws Exception {
        startBilling(true);
        loadProducts();
        final MRGSBilling bank = MRGSBilling.getInstance();
        // With no current user, the checks fail in this order, each with its own code: empty
        // product id, null request, product missing from the cache, and unknown user for a product
        // that is loaded.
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
        // The payload has 128 characters, and each takes two bytes in UTF-8, 256 bytes in all.
        // That is one over the 255 the error names, while the character count alone is below it.
        bank.buyItem("vip", new String(new char[128]).replace('\0', 'ж'));
        assertEquals("failed vip 1 Couldn't start purchasing, cause: developerPayload length exceeded (MAX 255)", delegate.waitFor("failed"));

        // With the activity destroyed there is nothing to start the store screen from, and this
        // arrives as a failed purchase with code 1.
        app.pause().stop().destroy();
        bank.buyItem("vip");
        assertEquals("failed vip 1 Couldn't start purchasing, cause: activity is null.", delegate.waitFor("failed"));
    }

    @Test
    public void theBackendSeesTheStoresReceipt() throws Exception {
        startBilling(true);
        loadProducts();
        MRGSBilling.getInstance().buyItem("vip");
        // approve() pays at the store and returns the purchase token. The first validation fails
        // because the server has not seen the payment, so markPaid and a restore are needed before
        // the success arrives.
        final String token = PlayStore.get().approve();
        delegate.waitFor("failed vip");
        StandInServer.get().markPaid(token);
        MRGSBilling.getInstance().restoreTransaction();
        delegate.waitFor("success vip");
        final MRGSBillingEntities.MRGSBankTransaction transaction = delegate.purchases.stream().filter(r -> !r.isError()).findFirst().get().getTransaction();
        assertEquals(token, transaction.getTransactionId());
        // The store price of 4990000, divided by one million, gives 4.99.
        assertEquals(4.99, transaction.getUsd(), 0.0001);
        assertTrue(transaction.isFirstForUser());
        // reduce keeps the last matching request, which is the validation that succeeded.
        final JSONObject sent = StandInServer.get().requests().stream().filter(r -> r.path.startsWith("/api/v1/payments/google/"))
                .reduce((a, b) -> b).get().json();
        // The receipt is a JSON string inside the body. It holds the store's purchase data as
        // another JSON string, together with a non-empty signature.
        final JSONObject receipt = new JSONObject(sent.getString("transactionReceipt"));
        assertEquals(token, new JSONObject(receipt.getString("data")).getString("purchaseToken"));
        assertFalse(receipt.getString("signature").isEmpty());
        assertEquals("pilot-7", sent.getJSONObject("user").getString("userId"));

        // a validated non-consumable is answered from the cache
        final int asked = validations();
        delegate.waitFor("restored");
        MRGSBilling.getInstance().restoreTransaction();
        assertEquals("success vip", delegate.waitFor("success"));
        assertEquals(asked, validations());
    }

    @Test
    public void validationAnswersThatAreNotAVerdictFail() throws Exception {
        startBilling(true);
        loadProducts();
        PlayStore.get().own("vip");
        final String path = "/api/v1/payments/google/" + AppRun.APP_ID;
        // Each row holds a status, a body and the expected start of the failure line. A 500 with
        // an empty body gives the unreachable-server code, a 200 that is not JSON gives code 1,
        // and a body with valid false gives code 5 with the server's message, even under a 500.
        final String[][] answers = {
                {"500", "", "failed vip " + MRGSBillingError.UNREACHABLE_SERVER},
                {"200", "not json", "failed vip 1 Couldn't parse server response"},
                {"500", "{\"valid\":false,\"message\":\"store says no\"}", "failed vip 5 Purchase validation failed: store says no"},
        };
        for (String[] answer : answers) {
            // answerNext shapes only the next request to this path.
            StandInServer.get().answerNext(path, Integer.parseInt(answer[0]), answer[1]);
            MRGSBilling.getInstance().restoreTransaction();
            assertTrue(answer[2], delegate.waitFor("failed").startsWith(answer[2]));
            // Each restore ends with "restored" even when validation failed. Consuming it keeps
            // that line from matching in the next loop turn.
            delegate.waitFor("restored");
        }
        final android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                MRGService.getAppContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no network, the failure carries the unreachable-server code and "No network".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MRGSBilling.getInstance().restoreTransaction();
        assertEquals("failed vip " + MRGSBillingError.UNREACHABLE_SERVER + " Couldn't reach the validation server: No network", delegate.waitFor("failed"));
    }

    @Test
    public void availabilityPromoCodeAndAnUnloadedOldSubscription() throws Exception {
        startBilling(true);
        final Activity activity = (Activity) MRGService.getInstance().getCurrentActivity();
        final List<Boolean> available = new ArrayList<>();
        // Availability is reported through a callback, and it is true here.
        MRGSBilling.getInstance().isBillingAvailable(activity, available::add);
        AppRun.waitFor(() -> !available.isEmpty());
        assertEquals(List.of(true), available);

        // Promo codes and the subscription manager are opened as activity intents. The data URI
        // carries the code or the app's package.
        MRGSBilling.getInstance().redeemPromoCode("SPRING24");
        assertEquals("https://play.google.com/redeem?code=SPRING24", shadowOf(activity).getNextStartedActivity().getDataString());
        MRGSBilling.getInstance().openSubscriptionManager(activity);
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.my.space.justice",
                shadowOf(activity).getNextStartedActivity().getDataString());

        loadProducts();
        // The old subscription id "wing_weekly" is not among the loaded products, so the change
        // fails with code 3.
        final MRGSBillingEntities.MRGSBankPurchaseRequest change = new MRGSBillingEntities.MRGSBankPurchaseRequest("wing_yearly");
        change.setOldSubscriptionId("wing_weekly");
        MRGSBilling.getInstance().buyItem(change);
        assertTrue(delegate.waitFor("failed wing_yearly 3").contains("old subscription ('wing_weekly') wasn't loaded"));
    }

    @Test
    public void beforeInitAndTheMyGamesSubstitution() {
        // newProcess leaves the SDK uninitialised. The facade still accepts a delegate, reports
        // "unknown", and fails buys with code 0.
        AppRun.newProcess();
        MRGSBilling.getInstance().setDelegate(delegate);
        assertEquals("unknown", MRGSMyGamesBilling.getInstance().getBillingName());
        MRGSBilling.getInstance().buyItem("vip", "p");
        assertEquals("failed vip 0 billing wasn't initialized", delegate.waitFor("failed"));

        final MRGServiceParams params = MRGServiceParams.init(AppRun.APP_ID, "sj-stand-in-secret", MRGSPlatform.ANDROID);
        // With the "my-games" substitution, MRGSBilling itself answers as the MyGames billing. Its
        // products request fails here with code 0.
        params.setBillingSubstitution("my-games");
        MRGService.service(org.robolectric.RuntimeEnvironment.getApplication(), params);
        assertEquals("my-games", MRGSBilling.getInstance().getBillingName());
        MRGSBilling.getInstance().requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest("vip", "non-cons"));
        assertEquals("productsError 0", delegate.waitFor("productsError"));
    }

    @Test
    public void theOneStoreQueryAnswersOnceWithBothTypes() {
        final List<String> answers = new ArrayList<>();
        final PurchaseData gems = new PurchaseData("{\"productId\":\"gems\"}");
        final PurchaseData vip = new PurchaseData("{\"productId\":\"vip\"}");
        // With both in-app and subscription entries, the callback runs once with success and both
        // purchases. With the subscription entry missing, it runs once with a failure and a null
        // list, so answers holds exactly two lines.
        PurchaseQueryKt.queryAllPurchases(new PurchaseClient(Map.of("inapp", List.of(gems), "subscription", List.of(vip))),
                (IapResult result, List<PurchaseData> purchases) -> answers.add(result.isFailure() + " " + purchases.size()));
        PurchaseQueryKt.queryAllPurchases(new PurchaseClient(Map.of("inapp", List.of(gems))),
                (IapResult result, List<PurchaseData> purchases) -> answers.add(result.isFailure() + " " + purchases));
        assertEquals(List.of("false 2", "true null"), answers);
    }
}
