/*
 * Drives the purchase auto-tracker through the billing library with no store present. The tests
 * make the store's billing service resolvable and open the billing proxy activity. They then act
 * as the store by answering the purchase history query themselves. When the remote config enables
 * auto tracking, the history record must reach the metrics endpoint as a history_purchase. When
 * the config disables it, the wrapper must never hold a pending query.
 */
package games.my.mrgs.internal.payautotracker;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.PurchaseHistoryRecord;

import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.List;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * No Play Store runs here: the test answers as the store would, once the tracker has asked it.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTrackerTest {

    @Test
    public void historyPurchasesReachMetricsWhenTheBillingActivityResumes() throws Exception {
        StandInServer.get().putConfig(AppRun.APP_ID, "{\"autoTrackingDisabled\":false}");
        AppRun.start();
        // The tracker consults the remote config, so both tests wait until it has been fetched.
        AppRun.waitFor(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        final InAppGoogleBillingClientWrapper store = storeThatIsAsked();

        billingActivity();
        // The answer is given only after the wrapper's waiting collection holds an entry;
        // answering earlier would race the query that the resumed activity starts.
        waitUntilAsked(store);
        // The record's JSON carries the product id and token that the metrics event is checked
        // against.
        store.onPurchaseHistoryResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(new PurchaseHistoryRecord("{\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\",\"purchaseTime\":1700000000000}", "sig")));

        AppRun.waitFor(() -> !StandInServer.get().transfers("metrics").isEmpty());
        final JSONObject event = StandInServer.get().transfers("metrics").get(0).json();
        assertEquals("history_purchase", event.getString("type"));
        assertEquals("gems_100", event.getJSONArray("productIds").getString(0));
        assertEquals("token-1", event.getString("purchaseToken"));
    }

    @Test
    public void noHistoryIsAskedWhenTheConfigDisablesAutoTracking() throws Exception {
        StandInServer.get().putConfig(AppRun.APP_ID, "{\"autoTrackingDisabled\":true}");
        AppRun.start();
        AppRun.waitFor(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        final InAppGoogleBillingClientWrapper store = storeThatIsAsked();

        billingActivity();
        // There is nothing to poll for when no query is expected, so a fixed half second gives the
        // activity time to start one before the check.
        Thread.sleep(500);
        assertTrue(((Collection<?>) AppRun.get(store, "waiting")).isEmpty());
    }

    /** The store's purchase screen, as the billing library opens it. */
    private static void billingActivity() {
        // Supplies the BUY_INTENT extra, an immutable PendingIntent, that the billing library puts
        // on the proxy activity's intent.
        final Intent buy = new Intent().putExtra("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        // Resume is the lifecycle step at which the first test expects the history query to be
        // made.
        Robolectric.buildActivity(ProxyBillingActivity.class, buy).create().start().resume();
    }

    /** Makes the Play Store's billing service visible, so that the billing client binds to it. */
    private static InAppGoogleBillingClientWrapper storeThatIsAsked() {
        final ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
        // The tracker's private wrapper is read by reflection, so the test can inspect its queue
        // and answer for the store.
        return (InAppGoogleBillingClientWrapper) AppRun.get(InAppPurchaseTracker.getInstance(), "billingClientWrapper");
    }

    private static void waitUntilAsked(InAppGoogleBillingClientWrapper store) throws InterruptedException {
        final Collection<?> waiting = (Collection<?>) AppRun.get(store, "waiting");
        // Polls at most 250 times with 20 ms sleeps, about 5 s in all, and stops as soon as a
        // request is queued.
        for (int i = 0; i < 250 && waiting.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue("the store was not asked", !waiting.isEmpty());
    }
}
