/*
 * Runs each store scenario twice, once on the new billing and once on the older SkuDetails one.
 * The scenarios are loading products with prices, buying, validating, acknowledging or consuming,
 * restoring, and changing subscriptions. The static startBilling and loadProducts are shared with
 * MRGSBillingTest, so their four products and the expected "products 4 invalid [absent]" line hold
 * for both classes. A purchase fails validation with code 5 until StandInServer.markPaid records
 * its token, and after that a restore reports success.
 */
package games.my.mrgs.billing;

import com.my.sjustice.StartActivity;

import games.my.mrgs.MRGSUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.PlayStore;
import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Products, purchases, restore and subscription changes through the stand-in Play Store, on the
 * new billing and on the older SkuDetails one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayStoreBillingTest {
    /**
     * Reuses MRGSBillingTest's Recorder to collect this test's delegate events.
     */
    private final MRGSBillingTest.Recorder delegate = new MRGSBillingTest.Recorder();
    private final boolean newBilling;

    public PlayStoreBillingTest(boolean newBilling) {
        this.newBilling = newBilling;
    }

    /**
     * The run name shows which billing the run used.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "newBilling={0}")
    public static List<Object[]> billings() {
        return List.of(new Object[]{true}, new Object[]{false});
    }

    /** The backend's config chooses the new billing or the older SkuDetails one; the store lists four products. */
    static ActivityController<StartActivity> startBilling(boolean newBilling, MRGSBillingDelegate delegate) throws Exception {
        final ActivityController<StartActivity> app;
        if (newBilling) {
            app = AppRun.startWithConfig("{\"newBilling\":true}");
        } else {
            // Clearing the app's config leaves newBilling unset, which selects the older billing.
            StandInServer.get().putConfig(AppRun.APP_ID, null);
            app = AppRun.start();
        }
        MRGSBilling.getInstance().setDelegate(delegate);
        // A current user is set because a buy without one fails as an unknown user.
        MRGSUsers.getInstance().setCurrentUserId("pilot-7");
        final PlayStore store = PlayStore.get();
        // Prices are in millionths of the currency, so 4990000 becomes "USD 4.99".
        store.putProduct("gems_100", "inapp", "100 gems", 1990000, "USD");
        store.putProduct("vip", "inapp", "VIP pass", 4990000, "USD");
        store.putProduct("wing_monthly", "subs", "Wing, monthly", 2990000, "USD");
        store.putProduct("wing_yearly", "subs", "Wing, yearly", 24990000, "USD");
        return app;
    }

    static void loadProducts(MRGSBillingTest.Recorder delegate) {
        // Types are given per product as "cons", "non-cons" or "subs". "absent" is not in the
        // store, so four products load and only that one is listed as invalid.
        final MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest("gems_100", "cons");
        request.add("vip", "non-cons");
        request.add(List.of("wing_monthly", "wing_yearly"), "subs");
        request.add("absent", "cons");
        MRGSBilling.getInstance().requestProductsInfo(request);
        assertEquals("products 4 invalid [absent]", delegate.waitFor("products "));
    }

    @Test
    public void productsComeFromTheStoreWithPriceAndCurrency() throws Exception {
        startBilling(newBilling, delegate);
        // An empty request fails with code 3.
        MRGSBilling.getInstance().requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        assertEquals("productsError 3", delegate.waitFor("productsError"));
        // With auto-restore on, loading products also starts a restore, and the test consumes its
        // "restored" line at the end.
        MRGSBilling.getInstance().autoRestoreTransactions(true);
        loadProducts(delegate);
        final MRGSBillingProduct vip = MRGSBilling.getInstance().getProductInfo("vip");
        assertEquals("USD 4.99", vip.getPrice());
        assertEquals("USD", vip.getCurrency());
        // The type read back is the one given in the request, "cons", not the store's "inapp".
        assertEquals("cons", MRGSBilling.getInstance().getProductInfo("gems_100").getType());
        assertEquals(4, MRGSBilling.getInstance().getLoadedProducts().size());
        delegate.waitFor("restored");
    }

    @Test
    public void aPurchaseIsPaidAtTheStoreThenValidatedAndFinished() throws Exception {
        startBilling(newBilling, delegate);
        loadProducts(delegate);
        final PlayStore store = PlayStore.get();
        // the store's screen opens; the player pays, but the backend hasn't seen the money yet
        MRGSBilling.getInstance().buyItem("vip", "order-for-pilot-7");
        final String vip = store.approve();
        // Code 5 is the validation failure seen before the backend marks the token paid.
        assertTrue(delegate.waitFor("failed vip").startsWith("failed vip 5 "));
        StandInServer.get().markPaid(vip);
        MRGSBilling.getInstance().restoreTransaction();
        assertEquals("success vip", delegate.waitFor("success"));
        delegate.waitFor("restored");
        // The validated non-consumable is acknowledged at the store and stays owned.
        assertTrue(store.isAcknowledged(vip));

        MRGSBilling.getInstance().buyItem("gems_100");
        final String gems = store.approve();
        delegate.waitFor("failed gems_100 5");
        StandInServer.get().markPaid(gems);
        MRGSBilling.getInstance().restoreTransaction();
        assertEquals("success gems_100", delegate.waitFor("success gems_100"));
        delegate.waitFor("restored");
        // The consumable was consumed after validation, so only vip remains owned.
        assertEquals(List.of("vip"), store.ownedProducts());

        MRGSBilling.getInstance().buyItem("gems_100");
        // A cancel at the store arrives through onReceiveCancelledPurchase.
        store.cancel();
        assertTrue(delegate.waitFor("cancelled").startsWith("cancelled gems_100 "));
    }

    @Test
    public void aRestoreValidatesEachOwnedPurchaseAndEndsOnce() throws Exception {
        startBilling(newBilling, delegate);
        loadProducts(delegate);
        // own() returns the token, so only vip is marked paid, and wing_monthly fails validation
        // with code 5.
        StandInServer.get().markPaid(PlayStore.get().own("vip"));
        PlayStore.get().own("wing_monthly");
        MRGSBilling.getInstance().restoreTransaction();
        delegate.waitFor("restored");
        assertTrue(delegate.events.contains("success vip"));
        assertTrue(delegate.events.stream().anyMatch(e -> e.startsWith("failed wing_monthly 5")));
        // The main looper is idled twice with a pause between, so any late callbacks run. The
        // check then shows no second "restored" line, since the first was removed by waitFor.
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(delegate.events.contains("restored"));
    }

    @Test
    public void aSubscriptionChangeReplacesTheOwnedOne() throws Exception {
        startBilling(newBilling, delegate);
        loadProducts(delegate);
        final MRGSBillingEntities.MRGSBankPurchaseRequest change = new MRGSBillingEntities.MRGSBankPurchaseRequest("wing_yearly");
        change.setOldSubscriptionId("wing_monthly");
        MRGSBilling.getInstance().buyItem(change);
        // With no owned purchase of the old subscription, the change fails with code 3.
        assertTrue(delegate.waitFor("failed wing_yearly 3").contains("no purchase of 'wing_monthly'"));

        PlayStore.get().own("wing_monthly");
        MRGSBilling.getInstance().buyItem(change);
        PlayStore.get().approve();
        delegate.waitFor("failed wing_yearly 5");
        // Once approved, wing_yearly replaces wing_monthly at the store, even though validation
        // fails with code 5.
        assertEquals(List.of("wing_yearly"), PlayStore.get().ownedProducts());
    }
}
