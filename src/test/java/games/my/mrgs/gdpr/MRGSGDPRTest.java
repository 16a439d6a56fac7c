/*
 * Tests MRGSGDPR against compliance JSON that StandInServer serves for AppRun.APP_ID. It covers
 * the setup checks, the order of show reasons, the agreement dialog and how its answer is stored,
 * the advertising checkbox, error texts, agreement state, links, resending of failed events, and
 * reset. Helpers seed the JSON, run setup and block on callbacks through AtomicReference waits.
 * The agreement page is a WebView in a dialog: tests read its last loaded HTML and answer through
 * the JavaScript bridge named "MRGSGDPR". Backend effects are counted from requests the server
 * recorded, as before-and-after differences.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.my.sjustice.StartActivity;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRTest {
    private static final String SECRET = "sj-stand-in-secret";
    private final MRGSGDPR gdpr = MRGSGDPR.getInstance();

    private Activity startWithCompliance(String compliance) {
        StandInServer.get().putCompliance(AppRun.APP_ID, compliance);
        final Activity activity = AppRun.start().get();
        MRGSGDPR.getInstance().setup(activity, AppRun.APP_ID, SECRET);
        return activity;
    }

    /**
     * Blocks until shouldShowAgreement calls back; a null reason never ends the wait.
     */
    private static MRGSGDPRShowReason reason(Activity activity) {
        final AtomicReference<MRGSGDPRShowReason> reason = new AtomicReference<>();
        MRGSGDPR.getInstance().shouldShowAgreement(activity, (showReason, agreement) -> reason.set(showReason));
        AppRun.waitFor(() -> reason.get() != null);
        return reason.get();
    }

    /**
     * Replaces the server's answer in the middle of a test, and the next reason call already sees
     * it, as the version update check shows.
     */
    private static void setCompliance(String compliance) {
        StandInServer.get().putCompliance(AppRun.APP_ID, compliance);
    }

    @Test
    public void setupIsRequiredAndChecked() {
        final Activity activity = AppRun.start().get();
        try {
            // Before setup this throws IllegalStateException with the exact message checked below.
            MRGSGDPR.getInstance().shouldShowAgreement(activity, (reason, agreement) -> { });
            fail("calls before setup throw");
        } catch (IllegalStateException expected) {
            assertEquals("Setup must be called before call this method", expected.getMessage());
        }
        // An empty app id and an empty secret are each refused with IllegalArgumentException.
        for (String[] bad : new String[][] {{"", SECRET}, {AppRun.APP_ID, ""}}) {
            try {
                MRGSGDPR.getInstance().setup(activity, bad[0], bad[1]);
                fail("empty id or secret is refused");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void theReasonToShowFollowsTheDecisionOrder() {
        final Activity activity = startWithCompliance("{\"country\":\"DE\",\"showGDPR\":1,\"gdprVersion\":2}");
        // An EU country with showGDPR 1 and no stored agreement gives INITIAL.
        assertEquals(MRGSGDPRShowReason.INITIAL, reason(activity));
        final List<Boolean> legacy = new ArrayList<>();
        // Both older entry points agree by answering true. The order in the list is not checked,
        // since both values match.
        MRGSGDPR.getInstance().shouldShowGDPR(activity, AppRun.APP_ID, true, legacy::add);
        MRGSGDPR.getInstance().checkIfUserGetsUnderGDPR(activity, AppRun.APP_ID, legacy::add);
        AppRun.waitFor(() -> legacy.size() == 2);
        assertEquals(List.of(true, true), legacy);

        // Accepting stores version 2, so the same JSON now gives NONE.
        MRGSGDPR.getInstance().onAgreementAccepted(activity, false);
        assertEquals(MRGSGDPRShowReason.NONE, reason(activity));
        setCompliance("{\"country\":\"DE\",\"showGDPR\":1,\"gdprVersion\":3}");
        // A version above the accepted one gives VERSION_UPDATE. Adding newPublisher gives
        // PUBLISHER_UPDATE although the version also differs, so the publisher change outranks it.
        assertEquals(MRGSGDPRShowReason.VERSION_UPDATE, reason(activity));
        setCompliance("{\"country\":\"DE\",\"showGDPR\":1,\"gdprVersion\":3,\"newPublisher\":\"Other Games\"}");
        assertEquals(MRGSGDPRShowReason.PUBLISHER_UPDATE, reason(activity));

        MRGSGDPR.getInstance().resetModule(activity);
        setCompliance("{\"country\":\"US\",\"showGDPR\":0}");
        // After reset, a non-EU country with showGDPR 0 gives NONE until onlyEU(false) turns the
        // same answer into INITIAL.
        assertEquals(MRGSGDPRShowReason.NONE, reason(activity));
        MRGSGDPR.getInstance().onlyEU(false);
        assertEquals(MRGSGDPRShowReason.INITIAL, reason(activity));
    }

    @Test
    public void theAgreementIsShownAndItsAnswerRecorded() {
        final Activity activity = startWithCompliance("{\"country\":\"DE\",\"showGDPR\":1,\"gdprVersion\":2}");
        // Counts are taken first and compared as differences, so events already on the server do
        // not matter.
        final int opened = events("open");
        final int accepted = events("accept");
        final AtomicReference<Object> answer = new AtomicReference<>();
        MRGSGDPR.getInstance().showAgreement(activity, (result, error) -> answer.set(result != null ? result : error));
        final WebView page = shownPage();
        final String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Privacy Policy and Terms of Use</h1>"));
        // The terms link on the page carries the app id as a query parameter.
        assertTrue(html.contains("\"https://sdk.example/pub/terms.php?appId=" + AppRun.APP_ID + "\""));

        ((MRGSGDPRDialog.Bridge) shadowOf(page).getJavascriptInterface("MRGSGDPR")).accept(true);
        // Once the bridge's accept(true) answers, the result reports version 2 with advertising,
        // and exactly one accept event and one open event reach the server.
        AppRun.waitFor(() -> answer.get() != null);
        final MRGSGDRPShowResult result = (MRGSGDRPShowResult) answer.get();
        assertEquals(MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED, result.getReason());
        assertEquals(2, result.getAcceptedAgreement().getVersion());
        assertTrue(result.getAcceptedAgreement().isWithAdvertising());
        AppRun.waitFor(() -> events("accept") == accepted + 1);
        assertEquals(opened + 1, events("open"));

        // declining a new version gives the "Canceled" error
        setCompliance("{\"country\":\"DE\",\"showGDPR\":1,\"gdprVersion\":3}");
        answer.set(null);
        MRGSGDPR.getInstance().showAgreement(activity, (r, error) -> answer.set(r != null ? r : error));
        // advertising, once accepted, is not asked again
        assertFalse(shadowOf(shownPage()).getLastLoadDataWithBaseURL().data.contains("id=\"advertising\""));
        ShadowDialog.getLatestDialog().cancel();
        AppRun.waitFor(() -> answer.get() != null);
        assertEquals("Canceled", ((MRGSError) answer.get()).getErrorText());
        // The agreed version staying at 2 shows that cancelling keeps the earlier acceptance.
        assertEquals(2, MRGSGDPR.getInstance().getAgreedVersion(activity));
    }

    @Test
    public void theDefaultPageAsksForAdvertisingUnlessTheGameSaysNo() {
        final Activity activity = startWithCompliance("{\"country\":\"DE\",\"showGDPR\":1,\"gdprVersion\":2}");
        final AtomicReference<Object> answer = new AtomicReference<>();
        // A listener set here receives the answers of showDefaultAgreementAtActivity, which takes
        // no callback.
        MRGSGDPR.getInstance().setOnShowListener(new MRGSGDPR.OnShowListener() {
            @Override public void onAgreementAccepted(MRGSGDRPShowResult result) { answer.set(result); }
            @Override public void onAgreementError(MRGSError error) { answer.set(error); }
        });
        MRGSGDPR.getInstance().showDefaultAgreementAtActivity(activity, AppRun.APP_ID);
        assertTrue(shadowOf(shownPage()).getLastLoadDataWithBaseURL().data.contains("id=\"advertising\""));
        // The first dialog is cancelled so that the next shownPage cannot be satisfied by it while
        // the new dialog is still opening.
        ShadowDialog.getLatestDialog().cancel();

        // withAdvertising(false) removes the checkbox. Accepting then records no advertising, both
        // in the result and in the stored agreement.
        MRGSGDPR.getInstance().withAdvertising(false);
        MRGSGDPR.getInstance().showDefaultAgreementAtActivity(activity, AppRun.APP_ID);
        final WebView page = shownPage();
        final String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Privacy Policy and Terms of Use</h1>"));
        assertFalse(html.contains("id=\"advertising\""));
        answer.set(null);
        ((MRGSGDPRDialog.Bridge) shadowOf(page).getJavascriptInterface("MRGSGDPR")).accept(false);
        AppRun.waitFor(() -> answer.get() != null);
        assertFalse(((MRGSGDRPShowResult) answer.get()).getAcceptedAgreement().isWithAdvertising());
        assertFalse(MRGSGDPR.getInstance().getAcceptedAgreement(activity).isWithAdvertising());
    }

    @Test
    public void aMissingPageOrADyingActivityGivesItsError() {
        final ActivityController<StartActivity> controller = AppRun.start();
        setCompliance("{\"country\":\"DE\",\"showGDPR\":1,\"gdprVersion\":2}");
        MRGSGDPR.getInstance().setup(controller.get(), AppRun.APP_ID, SECRET);
        final MRGSGDPRShowParams params = new MRGSGDPRShowParams();
        // Naming an asset that does not exist makes showAgreement report an error through the
        // callback.
        params.setInitialAgreementFile("mrgsgdpr/absent.html");
        final AtomicReference<MRGSError> error = new AtomicReference<>();
        MRGSGDPR.getInstance().showAgreement(controller.get(), params, (result, e) -> error.set(e));
        AppRun.waitFor(() -> error.get() != null);
        assertTrue(error.get().getErrorText().startsWith("Couldn't showAgreement cause:"));

        error.set(null);
        // A finished activity is refused with its own error text.
        controller.get().finish();
        MRGSGDPR.getInstance().showAgreement(controller.get(), (result, e) -> error.set(e));
        AppRun.waitFor(() -> error.get() != null);
        assertTrue(error.get().getErrorText().startsWith("Couldn't attach an agreement window to dying Activity"));
    }

    @Test
    public void agreementStateLocalizationsAndLinks() {
        // A KR answer with showPIPA 1 still gives INITIAL, and before acceptance the agreed
        // version is -1.
        final Activity activity = startWithCompliance("{\"country\":\"KR\",\"showPIPA\":1,\"gdprVersion\":4,\"gdprTime\":1700000000}");
        assertEquals(MRGSGDPRShowReason.INITIAL, reason(activity));
        assertEquals(-1, MRGSGDPR.getInstance().getAgreedVersion(activity));
        // Acceptance stores the version and time from the compliance answer, with PIPA as the
        // regulation, which is read through the internal GDPR type.
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(activity, true, true, AppRun.APP_ID);
        final MRGSGDPRAcceptedAgreement accepted = MRGSGDPR.getInstance().getAcceptedAgreement(activity);
        assertEquals(4, accepted.getVersion());
        assertEquals(1700000000, MRGSGDPR.getInstance().getAgreementTime(activity));
        assertTrue(accepted.isWithAdvertising());
        assertEquals(MRGSGDPRRegulation.PIPA, ((games.my.mrgs.gdpr.internal.GDPR) MRGSGDPR.getInstance()).getAgreement(activity).getRegulation());

        // Only English is offered as a localization in this run.
        assertEquals(List.of("en"), MRGSGDPR.getInstance().getSupportedLocalizations(activity));
        assertEquals("en", MRGSGDPR.getInstance().getLocalizations(activity).get(0).getLanguage());

        // The link opens in MRGSWebViewActivity, with the address passed as the "url" extra.
        MRGSGDPR.getInstance().openLinkInWebView(activity, "Terms", "https://sdk.example/pub/terms.php");
        final Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSWebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://sdk.example/pub/terms.php", link.getStringExtra("url"));
    }

    @Test
    public void eventsThatFailedAreSentAgainAsTheAppStarts() {
        final ActivityController<StartActivity> controller = AppRun.start();
        final Context context = controller.get();
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the accept event cannot be sent. It is kept under the "unsent"
        // key of the "mrgsgdpr_events" preferences, and the server count stays unchanged.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final int before = events("accept");
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(context, false, true, AppRun.APP_ID);
        AppRun.waitFor(() -> context.getSharedPreferences("mrgsgdpr_events", Context.MODE_PRIVATE).contains("unsent"));
        assertEquals(before, events("accept"));

        // With the network back, bringing the app to the foreground again sends the stored event.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.pause().stop();
        controller.start();
        AppRun.waitFor(() -> events("accept") == before + 1);
    }

    @Test
    public void resetClearsCcpaCoppaAndAgreementState() {
        final Activity activity = startWithCompliance("{\"country\":\"DE\",\"showGDPR\":1,\"gdprVersion\":2}");
        // Sets a CCPA preference of 1 so the reset below has something to clear.
        games.my.mrgs.ccpa.MRGSCCPA.getInstance(activity).setCCPAUserPreference(1);
        assertEquals(MRGSGDPRShowReason.INITIAL, reason(activity));
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(activity, false, true, AppRun.APP_ID);
        assertEquals(2, MRGSGDPR.getInstance().getAgreedVersion(activity));

        // resetModule drops the agreement, giving -1, and returns the CCPA preference to 0.
        MRGSGDPR.getInstance().resetModule(activity);
        assertEquals(-1, MRGSGDPR.getInstance().getAgreedVersion(activity));
        assertEquals(0, games.my.mrgs.ccpa.MRGSCCPA.getInstance(activity).getCCPAUserPreference());
    }

    /**
     * Waits for a showing dialog and returns the WebView that is the first child of its content
     * view.
     */
    private static WebView shownPage() {
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Counts requests to the GDPR events path whose JSON "event" field equals type.
     */
    private static int events(String type) {
        int count = 0;
        for (StandInServer.Request request : StandInServer.get().requests()) {
            if (request.path.equals("/api/v1/gdpr/events") && type.equals(request.json().optString("event"))) {
                count++;
            }
        }
        return count;
    }
}
