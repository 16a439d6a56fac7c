/*
 * Covers the SDK's own advert flow end to end against StandInServer. Campaigns are put on the
 * server, and MRGSAdvert loads one after an iuas_check_campaign request, caching its files under
 * piligrim in the cache dir. showContent starts PlayableAdsActivity, and shows, clicks and
 * tracking links come back as recorded server requests. advert wires the load and show delegates
 * into answers, which next consumes in order. reports filters recorded transfers by campaign id.
 * Separate tests cover playable archives, load failures, tracking-link retries across restarts,
 * and mediation prices.
 */
package games.my.mrgs.advertising.internal;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSPair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {
    private static final String HOST = "https://mrgs.my.games";
    /**
     * The same bytes are served for every static campaign image, so their MD5 is the image_hash
     * that staticCampaign sets.
     */
    private static final byte[] IMAGE = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);
    /**
     * Filled by the delegates from any thread and drained by next.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    private static String md5(byte[] bytes) throws Exception {
        // Zero-padded to 32 hex digits, because BigInteger drops leading zeros; a digest that
        // starts with a zero byte still yields 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static JSONObject staticCampaign(String id) throws Exception {
        // Serves the image under the campaign's own path and returns a campaign that loads: sub_id
        // s-id, a store link, the image URL and its MD5. The failure test then breaks one field at
        // a time.
        StandInServer.get().putFile("/ads/" + id + "/banner.png", IMAGE);
        return new JSONObject().put("id", id).put("sub_id", "s-" + id).put("type", "static").put("link", HOST + "/store/" + id)
                .put("image", HOST + "/ads/" + id + "/banner.png").put("image_hash", md5(IMAGE));
    }

    private MRGSAdvert advert() {
        final MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        // Load success, load error and close become the entries loaded, error and closed.
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override public void onAdvertisingLoaded() { answers.add("loaded"); }
            @Override public void onAdvertisingLoadingError() { answers.add("error"); }
        });
        advert.setShowDelegate(() -> answers.add("closed"));
        return advert;
    }

    /** The show or click reports of one campaign. */
    private static List<JSONObject> reports(String action, String campaignId) {
        final List<JSONObject> reports = new java.util.ArrayList<>();
        for (StandInServer.Request request : StandInServer.get().transfers(action)) {
            // optString gives an empty string when campaign_id is missing, so such transfers never
            // match.
            if (campaignId.equals(request.json().optString("campaign_id"))) {
                reports.add(request.json());
            }
        }
        return reports;
    }

    private String next() {
        AppRun.waitFor(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void loadShowClickAndClose() throws Exception {
        // c1 also carries a tracking link, which must be requested once the ad is displayed.
        StandInServer.get().putCampaign(staticCampaign("c1").put("tracking_links", new JSONArray().put(HOST + "/track/c1")));
        AppRun.start();
        final MRGSAdvert advert = advert();
        assertFalse(advert.canShowContent());
        // The placement passed to loadContent travels as placement in the latest check request,
        // and the image is cached under piligrim/c1.
        advert.loadContent(new MRGSMap("placement", "menu"));
        assertEquals("loaded", next());
        assertTrue(advert.canShowContent());
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getCacheDir(), "piligrim/c1/banner.png").exists());
        assertEquals("menu", StandInServer.get().transfers("iuas_check_campaign").get(StandInServer.get().transfers("iuas_check_campaign").size() - 1).json().getString("placement"));

        advert.showContent();
        final Intent shown = shadowOf(app).getNextStartedActivity();
        // Building the activity from the started intent runs the fragment tagged
        // PlayableAdsController; its view holds the image at child 0 and the close control at
        // child 1.
        final ActivityController<PlayableAdsActivity> screen = Robolectric.buildActivity(PlayableAdsActivity.class, shown).setup();
        final PlayableAdsFragment fragment = (PlayableAdsFragment) screen.get().getFragmentManager().findFragmentByTag("PlayableAdsController");
        final ViewGroup root = (ViewGroup) fragment.getView();
        // Displaying the ad sends one iuas_complete report carrying the campaign's sub_id, and
        // requests the tracking link.
        AppRun.waitFor(() -> !reports("iuas_complete", "c1").isEmpty());
        assertEquals("s-c1", reports("iuas_complete", "c1").get(0).getString("sub_id"));
        AppRun.waitFor(() -> StandInServer.get().requests().stream().anyMatch(r -> r.path.equals("/track/c1")));

        ((ImageView) root.getChildAt(0)).performClick();
        // The image is clicked twice, yet exactly one iuas_click report is expected afterwards.
        root.getChildAt(0).performClick();
        assertEquals(HOST + "/store/c1", shadowOf(app).getNextStartedActivity().getDataString());
        AppRun.waitFor(() -> !reports("iuas_click", "c1").isEmpty());
        // The close control fires the show delegate and finishes the activity.
        root.getChildAt(1).performClick();
        assertEquals("closed", next());
        assertTrue(screen.get().isFinishing());
        assertEquals(1, reports("iuas_click", "c1").size());
        assertEquals(1, reports("iuas_complete", "c1").size());

        // the next check tells the backend the campaign was shown; a test check still loads it
        advert.loadContent(null);
        // The load's own answer is consumed without being checked; what matters is the check
        // request, whose shown_campaigns now lists c1.
        next();
        final List<StandInServer.Request> checks = StandInServer.get().transfers("iuas_check_campaign");
        assertEquals("[\"c1\"]", checks.get(checks.size() - 1).json().getJSONArray("shown_campaigns").toString());
        advert.loadTestContent("c1");
        assertEquals("loaded", next());
        // releaseMemory deletes the campaign's cached folder and leaves nothing to show.
        advert.releaseMemory();
        assertFalse(new File(app.getCacheDir(), "piligrim/c1").exists());
        assertFalse(advert.canShowContent());
    }

    @Test
    public void playableArchiveIsUnpackedAndShownInAPage() throws Exception {
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The playable is a zip holding an index.html with a store link and an
        // mrgs_background.png; it is served as game.zip and named in the playable field.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html><body><a href='https://mrgs.my.games/store/p1'>Play</a></body></html>".getBytes());
            out.putNextEntry(new ZipEntry("mrgs_background.png"));
            out.write(IMAGE);
        }
        StandInServer.get().putFile("/ads/p1/game.zip", zip.toByteArray());
        StandInServer.get().putCampaign(new JSONObject().put("id", "p1").put("type", "playable").put("link", HOST + "/store/p1")
                .put("playable", HOST + "/ads/p1/game.zip").put("check_hash_disabled", true));
        AppRun.start();
        final MRGSAdvert advert = advert();
        advert.loadTestContent("p1");
        assertEquals("loaded", next());
        final Application app = RuntimeEnvironment.getApplication();
        // Loading unpacks the archive into piligrim/p1 in the cache dir.
        assertTrue(new File(app.getCacheDir(), "piligrim/p1/index.html").exists());

        advert.showContent();
        final ActivityController<PlayableAdsActivity> controller = Robolectric.buildActivity(PlayableAdsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        final PlayableAdsActivity screen = controller.get();
        // For a playable, the fragment's first child is a WebView that loads the unpacked
        // index.html.
        final WebView page = (WebView) ((ViewGroup) screen.getFragmentManager().findFragmentByTag("PlayableAdsController").getView()).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("piligrim/p1/index.html"));
        // Navigation to the store link is intercepted and turned into an activity start with that
        // URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, HOST + "/store/p1"));
        assertEquals(HOST + "/store/p1", shadowOf(app).getNextStartedActivity().getDataString());

        // a turned screen shows the ad once
        controller.recreate();
        // Recreating the activity restores its fragment, and exactly one fragment afterwards means
        // none was added twice.
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
    }

    @Test
    public void everyLoadFailureReachesTheLoadDelegate() throws Exception {
        final StandInServer server = StandInServer.get();
        // Each campaign differs from a loadable one in a single field: a link that doesn't parse,
        // an image_hash that can't match, and an empty image URL; absent isn't on the server at
        // all.
        server.putCampaign(staticCampaign("bad-link").put("link", "not a link"));
        server.putCampaign(staticCampaign("bad-hash").put("image_hash", "0123"));
        server.putCampaign(staticCampaign("no-file").put("image", ""));
        AppRun.start();
        final MRGSAdvert advert = advert();
        for (String id : new String[] {"bad-link", "bad-hash", "no-file", "absent"}) {
            advert.loadTestContent(id);
            // Every case reaches the error delegate and leaves nothing to show; the id is the
            // assertion message.
            assertEquals(id, "error", next());
            assertFalse(advert.canShowContent());
        }
        // The bad link is also reported through a metrics transfer carrying
        // advertising_link_error.
        AppRun.waitFor(() -> server.transfers("metrics").stream().anyMatch(r -> r.body.contains("advertising_link_error")));
        // answerNext replaces the next reply from the transfer endpoint. A 500, a 200 whose body
        // isn't JSON, and a JSON reply with an empty response object each end in the error
        // delegate.
        server.answerNext("/api/v1/transfer", 500, "{}");
        advert.loadTestContent("bad-hash");
        assertEquals("error", next());
        server.answerNext("/api/v1/transfer", 200, "not json");
        advert.loadTestContent("bad-hash");
        assertEquals("error", next());
        server.answerNext("/api/v1/transfer", 200, "{\"response\":{},\"response_type\":\"roller\"}");
        advert.loadTestContent("bad-hash");
        assertEquals("error", next());
    }

    @Test
    public void trackingLinksAreRetriedKeptAcrossRestartsAndDroppedAfterTheEleventhFailure() throws Exception {
        final android.app.Activity activity = AppRun.start().get();
        final AdTrackingLinkManager links = AdTrackingLinkManager.getInstance();
        // The manager's isRunning flag is read directly, so the test can wait for a pass to end.
        final java.util.concurrent.atomic.AtomicBoolean running = (java.util.concurrent.atomic.AtomicBoolean) AppRun.get(links, "isRunning");
        final StandInServer server = StandInServer.get();
        final String gone = HOST + "/gone/link";
        final java.util.function.LongSupplier sent = () -> server.requests().stream().filter(r -> r.path.equals("/gone/link")).count();
        // Both links are queued at once: the ok link succeeds on its first send, while the gone
        // link keeps failing and is retried.
        links.addLinks(activity, List.of(HOST + "/track/ok", gone));
        // the links that arrived while the first pass ran get a second one
        AppRun.waitFor(() -> sent.getAsLong() == 2 && !running.get());
        // After a restart, the unsent gone link is sent again, so it was kept across the restart.
        final long beforeRestart = sent.getAsLong();
        final android.app.Activity restarted = AppRun.start().get();
        AppRun.waitFor(() -> sent.getAsLong() > beforeRestart);
        // Each pass sends the gone link once more. runExecutor is only called while no pass is
        // running, and the loop stops early once a trackEvent transfer appears, after at most
        // twelve passes.
        for (int pass = 0; pass < 12 && server.transfers("trackEvent").isEmpty(); pass++) {
            AppRun.waitFor(() -> !running.get());
            links.runExecutor(restarted);
            AppRun.waitFor(() -> !running.get());
        }
        // After its eleventh failed send the gone link is dropped and reported as a trackEvent
        // carrying advertising_tracking_error and its path; the count of 11 covers sends both
        // before and after the restart.
        AppRun.waitFor(() -> server.transfers("trackEvent").stream().anyMatch(r -> r.body.contains("advertising_tracking_error") && r.body.contains("gone")));
        assertEquals(11, sent.getAsLong());
        // an online transfer starts a pass, and nothing is left to send
        final int online = server.transfers("online").size();
        // An online transfer starts a pass, yet the counts stay at 11 and 1, so neither link
        // remains queued.
        games.my.mrgs.internal.MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "online")));
        AppRun.waitFor(() -> server.transfers("online").size() == online + 1);
        AppRun.waitFor(() -> !running.get());
        assertEquals(11, sent.getAsLong());
        assertEquals(1, server.requests().stream().filter(r -> r.path.equals("/track/ok")).count());
    }

    @Test
    public void mediationPricesAreKeptAndPayTheShowReport() throws Exception {
        StandInServer.get().putCampaign(staticCampaign("c2"));
        AppRun.start();
        final MRGServiceImpl service = MRGServiceImpl.getInstance();
        // Mediation load prices are handed over per ad unit, including a negative price for
        // banner.
        service.onAdLoaded(0.5, "USD", "interstitial");
        service.onAdLoaded(1.5, "USD", "rewarded_video");
        service.onAdLoaded(-1, "USD", "banner");
        final MRGSAdvert advert = advert();
        advert.loadContent(null);
        assertEquals("loaded", next());
        advert.showContent();
        final Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(PlayableAdsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AppRun.waitFor(() -> !reports("iuas_complete", "c2").isEmpty());
        // The iuas_complete payload carries price 1.5, the rewarded_video price, not 0.5 or -1.
        assertEquals(1.5, new JSONObject(reports("iuas_complete", "c2").get(0).getString("payload")).getDouble("price"), 0);

        service.onAdOpen("rewarded_video");
        service.onAdOpen("interstitial");
        // After onAdOpen for rewarded_video and then interstitial, findAnyPrice gives 0.5, the
        // interstitial price.
        assertEquals(0.5, MRGSPriceKeeper.getInstance().findAnyPrice().first, 0);
        AppRun.start();
        final MRGSPair<Double, String> average = MRGSPriceKeeper.getInstance().findAnyPrice();
        // After a restart, findAnyPrice gives 1.0 in USD, the mean of 0.5 and 1.5. Counting the
        // banner's -1 would have given one third, so it isn't part of the mean.
        assertEquals(1.0, average.first, 0);
        assertEquals("USD", average.second);
    }
}
