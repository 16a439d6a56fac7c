/*
 * Tests the MRGSDidomi wrapper under Robolectric: its answers before setup, the empty-key check,
 * automatic re-initialization after a failed init, the consent notice and preferences, and the
 * Firebase consent it logs. From a plain activity the SDK starts a proxy activity. The test pops
 * that intent, builds the activity itself, presses buttons on the latest AlertDialog and idles the
 * main looper so posted work runs before assertions. Outcomes are read from the wrapper's getters,
 * a shared preference and log lines tagged "MRGService".
 */
package games.my.mrgs.didomi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity;
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity;

import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.my.sjustice.StartActivity;

import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSDidomiTest {
    private final MRGSDidomi didomi() {
        return MRGSDidomi.getInstance();
    }

    /**
     * Idling after setup lets the posted initialization finish, so callers see the ready state.
     */
    private Activity startWithDidomi() {
        final Activity activity = AppRun.start().get();
        didomi().setup(activity, "sj-didomi-key");
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Plays the proxy activity the SDK opened for the game's activity. */
    private static <T extends FragmentActivity> T openProxy(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each call consumes one start.
        // Building from that intent keeps extras such as "view".
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void setupAndTheFallbacksBeforeIt() {
        AppRun.start();
        // Before setup the getters fall back to null and false.
        assertNull(didomi().getUserStatus());
        assertFalse(didomi().isConsentRequired());
        assertFalse(didomi().shouldUserStatusBeCollected());
        assertFalse(didomi().hasAcceptedAgreement());
        try {
            didomi().setup(AppRun.start().get(), "");
            fail("an empty key is refused");
        } catch (IllegalArgumentException expected) {
            // refused
        }

        final Activity activity = startWithDidomi();
        // After setup, consent is required, the status is still to be collected and no purpose is
        // globally enabled yet.
        assertTrue(didomi().isConsentRequired());
        assertTrue(didomi().shouldUserStatusBeCollected());
        assertTrue(didomi().getUserStatus().getPurposes().getGlobal().getEnabled().isEmpty());
    }

    @Test
    public void autoReInitializationTriesAgainAfterAFailure() {
        final Activity activity = AppRun.start().get();
        final AtomicInteger errors = new AtomicInteger();
        didomi().addEventListener(new EventListener() {
            @Override
            public void error(ErrorEvent event) {
                errors.incrementAndGet();
            }
        });
        didomi().setAutoReInitialize(true);
        // Empty-key parameters fail on the first idle, which gives the first error.
        didomi().setup(activity, new DidomiInitializeParameters(""));
        ShadowLooper.idleMainLooper();
        assertEquals(1, errors.get());
        // With the flag on, a retry fails within five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, errors.get());

        // After the flag is cleared, exactly one more failure still arrives within the next ten
        // seconds, making the count three.
        didomi().setAutoReInitialize(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, errors.get());
    }

    @Test
    public void theNoticeCollectsConsentAndTheListenerHearsIt() {
        final Activity activity = startWithDidomi();
        final List<String> heard = new ArrayList<>();
        // The second setter call replaces the first listener, so only "second" is heard.
        didomi().setOnDidomiListener(() -> heard.add("first"));
        didomi().setOnDidomiListener(() -> heard.add("second"));

        didomi().showNotice(activity);
        final ProxyNoticeActivity proxy = openProxy(activity, ProxyNoticeActivity.class);
        // The positive button accepts all. The proxy finishes, the agreement and personalized
        // advertising count as accepted, the status no longer needs collecting, and the tcfCache
        // preference contains "automatic".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("second"), heard);
        assertTrue(proxy.isFinishing());
        assertTrue(didomi().hasAcceptedAgreement());
        assertTrue(didomi().hasAcceptedPersonalizedAdvertising());
        assertFalse(didomi().shouldUserStatusBeCollected());
        assertTrue(activity.getSharedPreferences("mrgservice.comon.analytics_shared_preferences", 0)
                .getString("tcfCache", "").contains("automatic"));

        didomi().reset();
        assertTrue(didomi().shouldUserStatusBeCollected());
        // On a FragmentActivity the test presses the dialog without opening a proxy. Declining
        // leaves the agreement and advertising unaccepted.
        final ActivityController<FragmentActivity> fragmentActivity = Robolectric.buildActivity(FragmentActivity.class).setup();
        didomi().showNotice(fragmentActivity.get());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(didomi().hasAcceptedAgreement());
        assertFalse(didomi().hasAcceptedAdvertising());
    }

    @Test
    public void preferencesChangeConsentAndFirebaseHearsTheVendors() {
        final Activity activity = startWithDidomi();
        // Firebase consent forwarding is enabled before the notice, and then everything is
        // accepted.
        didomi().enableFirebaseConsentSetting(true);
        didomi().showNotice(activity);
        openProxy(activity, ProxyNoticeActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The VENDORS view reaches the proxy as the "view" extra with the value "vendors".
        didomi().showPreferences(activity, MRGSDidomi.Views.VENDORS);
        assertEquals("vendors", openProxy(activity, ProxyPreferenceActivity.class).getIntent().getStringExtra("view"));
        // Unchecking this vendor denies analytics storage in the logged Firebase consent while ad
        // storage stays granted. The first assertion prints the log line when it fails.
        uncheckAndSave("c:googleana-4TXnJigR");
        assertTrue(lastFirebaseConsent(), lastFirebaseConsent().contains("ANALYTICS_STORAGE=DENIED"));
        assertTrue(lastFirebaseConsent().contains("AD_STORAGE=GRANTED"));

        didomi().showPreferences(activity);
        openProxy(activity, ProxyPreferenceActivity.class);
        // Unchecking this purpose keeps advertising accepted but drops personalized advertising
        // and the agreement as a whole.
        uncheckAndSave("create_ads_profile");
        assertTrue(didomi().hasAcceptedAdvertising());
        assertFalse(didomi().hasAcceptedPersonalizedAdvertising());
        assertFalse(didomi().hasAcceptedAgreement());
    }

    @Test
    public void theAppsStartReachesTheEventLogger() {
        final ActivityController<StartActivity> controller = AppRun.start();
        didomi().setup(controller.get(), "sj-didomi-key");
        ShadowLooper.idleMainLooper();
        controller.pause().stop();
        // Clearing the log right before the restart leaves only lines from this start, which must
        // report that consent is required.
        ShadowLog.clear();
        controller.start();
        assertTrue(ShadowLog.getLogsForTag("MRGService").stream()
                .anyMatch(log -> log.msg.startsWith("MRGSDidomi: app started, consent required: true")));
    }

    /**
     * Clicks each row equal to item, which toggles it off after an accept-all, then saves with the
     * positive button. An absent item toggles nothing but still saves.
     */
    private static void uncheckAndSave(String item) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Keeps the last matching line in log order. It returns an empty string when nothing matched,
     * so contains checks fail instead of throwing.
     */
    private static String lastFirebaseConsent() {
        String last = "";
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MRGService")) {
            if (log.msg.startsWith("Invoke FirebaseAnalytics set consent method with:")) {
                last = log.msg;
            }
        }
        return last;
    }
}
