/*
 * Runs the MRGSCOPPA consent flow end to end under Robolectric, with StandInServer answering
 * compliance lookups. Each test seeds the compliance JSON, starts the app and calls setUp, and the
 * flow callback stores its reason or error in outcome. When a dialog opens instead, the test plays
 * the user's answers through the page's "MRGSCOPPA" JavaScript bridge and reads the last HTML
 * loaded.
 */
package games.my.mrgs.coppa;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaImpl;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.gdpr.MRGSGDPR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSCOPPATest {
    private static final String SECRET = "sj-stand-in-secret";
    /**
     * Holds a Reason or an error, whichever arrived; null means no answer yet, and every wait
     * relies on that.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    private Activity start(String compliance) {
        StandInServer.get().putCompliance(AppRun.APP_ID, compliance);
        final Activity activity = AppRun.start().get();
        MRGSCOPPA.getInstance().setUp(AppRun.APP_ID, SECRET);
        return activity;
    }

    /**
     * Clears outcome so that a stale answer cannot end the wait. A null return means a dialog
     * opened without an answer.
     */
    private Object flow(Activity activity) {
        outcome.set(null);
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, (result, error) -> outcome.set(result != null ? result.getReason() : error));
        AppRun.waitFor(() -> outcome.get() != null || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return outcome.get();
    }

    @Test
    public void aChildGetsAParentsConsentByEmail() {
        final Activity activity = start("{\"country\":\"US\",\"showCOPPA\":1}");
        final CoppaImpl coppa = (CoppaImpl) MRGSCOPPA.getInstance();
        // The wait accepts only TRUE, so a false answer never satisfies it.
        coppa.isUnderCoppa(activity, under -> outcome.set(under));
        AppRun.waitFor(() -> Boolean.TRUE.equals(outcome.get()));

        assertEquals(null, flow(activity));
        final WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        final CoppaDialog.Bridge bridge = (CoppaDialog.Bridge) shadowOf(page).getJavascriptInterface("MRGSCOPPA");
        assertTrue(html(page).contains("When were you born?"));

        // An empty birthday leaves the page unchanged, and a child's birth date moves it on to the
        // e-mail step.
        bridge.birthday("");
        assertTrue(html(page).contains("When were you born?"));
        bridge.birthday("2018-05-01");
        assertTrue(html(page).contains("Parent's e-mail"));
        bridge.email("not an e-mail");
        assertTrue(html(page).contains("Invalid email format."));
        bridge.email("parent@example.com");
        // The step after a valid address arrives asynchronously, hence the wait.
        AppRun.waitFor(() -> html(page).contains("Ask your parent"));

        // Before the parent confirms, a check returns to the ask step with no outcome. After
        // confirmation it accepts, marks the user underage and closes the dialog.
        bridge.check();
        AppRun.waitFor(() -> html(page).contains("Ask your parent") && !html(page).contains("Checking"));
        assertEquals(null, outcome.get());
        StandInServer.get().confirmEmail("parent@example.com");
        bridge.check();
        AppRun.waitFor(() -> outcome.get() == MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
        assertTrue(coppa.isUnderageUser(activity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAdultEndsTheFlow() {
        final Activity activity = start("{\"country\":\"US\",\"showCOPPA\":1}");
        flow(activity);
        final WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((CoppaDialog.Bridge) shadowOf(page).getJavascriptInterface("MRGSCOPPA")).birthday("1990-01-01");
        // The second flow also answers USER_OVERAGED through the callback, so the verdict is kept.
        AppRun.waitFor(() -> outcome.get() == MRGSCOPPAShowResult.Reason.USER_OVERAGED);
        assertEquals(MRGSCOPPAShowResult.Reason.USER_OVERAGED, flow(activity));
    }

    @Test
    public void theFlowDecidesInItsOrder() {
        Activity activity = AppRun.start().get();
        // A null activity fails with ACTIVITY_NOT_FOUND; with an activity but no setUp called
        // here, the error is APP_ID_NOT_SET.
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(null, (result, error) -> outcome.set(error));
        AppRun.waitFor(() -> outcome.get() != null);
        assertEquals(MRGSCOPPAException.ACTIVITY_NOT_FOUND, ((MRGSError) outcome.get()).getErrorCode());
        assertEquals(MRGSCOPPAException.APP_ID_NOT_SET, ((MRGSError) flow(activity)).getErrorCode());

        activity = start("{\"country\":\"US\",\"showCOPPA\":0}");
        // Accepting a GDPR agreement turns OUTSIDE_SCOPE_COPPA into AGREEMENT_ACCEPTED, so the
        // agreement is checked before the scope.
        assertEquals(MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA, flow(activity));
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(activity, false, true, AppRun.APP_ID);
        assertEquals(MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED, flow(activity));

        final CoppaImpl coppa = (CoppaImpl) MRGSCOPPA.getInstance();
        // A pending e-mail reopens the ask step even though the agreement is accepted, so pending
        // e-mails are checked first.
        coppa.getEmailStorage().addPendingEmail("parent@example.com");
        assertEquals(null, flow(activity));
        final WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(html(page).contains("Ask your parent"));

        MRGSGDPR.getInstance().resetModule(activity);
        coppa.getEmailStorage().setAcceptedAdultUser();
        assertEquals(MRGSCOPPAShowResult.Reason.USER_OVERAGED, flow(activity));
    }

    /**
     * The latest loadDataWithBaseURL call holds the page text now shown.
     */
    private static String html(WebView page) {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }
}
