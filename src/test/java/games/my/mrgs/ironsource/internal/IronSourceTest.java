/*
 * Exercises the IronSource integration from three sides: impressions handed to the mediation SDK's
 * registered listeners, ad-loaded callbacks arriving through the listener proxies or the engine
 * bridge, and revenue segments from the remote config. Each test starts the app with a config,
 * drives the callbacks directly, and reads the trackAdEvent transfers the server received,
 * filtered by event name. Beyond server traffic, the tests check what the proxies forward to the
 * game's listener, which rewarded ad revenue is stored, and what the integration check reports.
 */
package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.ironsource.MRGSIronSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IronSourceTest {
    /**
     * The two segments meet at 0.01: low spans 0 to 0.01 and high spans 0.01 to 1. The boundary
     * case below therefore depends on which range is tried first.
     */
    private static final String CONFIG = "{\"ironSource\":{\"segmentEnabled\":true,"
            + "\"segments\":[{\"name\":\"low\",\"min\":0,\"max\":0.01},{\"name\":\"high\",\"min\":0.01,\"max\":1}]}}";

    /**
     * Builds impression data with fixed fields; revenue may be null to send an impression without
     * it.
     */
    private static JSONObject ad(String adUnit, Double revenue) throws Exception {
        return new JSONObject().put("auctionId", "a-1").put("adUnit", adUnit).put("country", "NL").put("adNetwork", "unity")
                .put("instanceName", "Bidding").put("instanceId", "77").put("placement", "Home").put("revenue", revenue);
    }

    /** Plays the mediation SDK: hands an impression to the listeners registered with it. */
    private static void impression(JSONObject data) throws Exception {
        // Reaches the SDK's listener collection through its static b() and then a(), by
        // reflection. This is the same path AppRun uses to clear that collection between runs.
        final Object listeners = Class.forName("com.ironsource.xk").getMethod("b").invoke(null);
        for (Object listener : (Collection<?>) listeners.getClass().getMethod("a").invoke(listeners)) {
            ((ImpressionDataListener) listener).onImpressionSuccess(new ImpressionData(data));
        }
    }

    /**
     * Collects the trackAdEvent bodies whose name matches. Each call re-reads everything received
     * so far, so the method also works as a polling condition.
     */
    private static List<JSONObject> adEvents(String name) {
        final List<JSONObject> events = new java.util.ArrayList<>();
        for (StandInServer.Request request : StandInServer.get().transfers("trackAdEvent")) {
            if (request.json().optString("name").equals(name)) events.add(request.json());
        }
        return events;
    }

    private static IronSourceImpl impl() {
        // Reads the integration's active implementation from its private base field, which AppRun
        // resets on every start.
        return (IronSourceImpl) AppRun.get(MRGSIronSource.getInstance(), "base");
    }

    @Test
    public void impressionsAndLoadedAdsAreTrackedAndSetTheSegment() throws Exception {
        AppRun.startWithConfig(CONFIG);
        // With the config applied, start has replaced the base AppRun installed with an
        // IronSourceImpl.
        assertTrue(AppRun.get(MRGSIronSource.getInstance(), "base") instanceof IronSourceImpl);
        // The impression without revenue should send no ad_revenue event; only the second one
        // does, hence the count of one below.
        impression(ad("interstitial", null));
        impression(ad("interstitial", 0.004));
        AppRun.waitFor(() -> !adEvents("ad_revenue").isEmpty());
        final JSONObject revenue = adEvents("ad_revenue").get(0);
        assertEquals(1, adEvents("ad_revenue").size());
        assertEquals("unity", revenue.getString("network"));
        // ad_unit carries the instanceId, 77, while the adUnit field goes to ad_type.
        assertEquals("77", revenue.getJSONObject("params").getString("ad_unit"));
        assertEquals("interstitial", revenue.getJSONObject("params").getString("ad_type"));
        assertEquals("Home", revenue.getJSONObject("params").getString("placement"));

        final List<String> game = new CopyOnWriteArrayList<>();
        // A dynamic proxy records every method called on the listener interface without
        // implementing each one.
        final LevelPlayRewardedVideoListener listener = (LevelPlayRewardedVideoListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LevelPlayRewardedVideoListener.class}, (proxy, method, args) -> game.add(method.getName()));
        final LevelPlayRewardedVideoListenerProxy rewarded = new LevelPlayRewardedVideoListenerProxy(listener);
        final AdInfo info = new AdInfo(new ImpressionData(ad("rewarded_video", 0.05)));
        rewarded.onAdAvailable(info);
        rewarded.onAdOpened(info);
        rewarded.onAdRewarded(new Placement(1, "Home", false, "coins", 1, null), info);
        rewarded.onAdClicked(new Placement(1, "Home", false, "coins", 1, null), info);
        rewarded.onAdShowFailed(new IronSourceError(1, "failed"), info);
        rewarded.onAdClosed(info);
        rewarded.onAdUnavailable();
        // Every callback, including the failure and unavailability ones, reaches the game's
        // listener once and in call order.
        assertEquals(List.of("onAdAvailable", "onAdOpened", "onAdRewarded", "onAdClicked", "onAdShowFailed", "onAdClosed", "onAdUnavailable"), game);
        // Loading the 0.05 rewarded ad emits a loaded-revenue event. The wait filters by revenue
        // because earlier ads may have sent events of the same name.
        AppRun.waitFor(() -> adEvents("mrgs_ad_loaded_revenue_event").stream().anyMatch(e -> e.optDouble("revenue") == 0.05));
        // The event carries lifetime_revenue 0.0 even though this ad's revenue is 0.05.
        assertEquals("0.0", adEvents("mrgs_ad_loaded_revenue_event").stream().filter(e -> e.optDouble("revenue") == 0.05)
                .findFirst().get().getJSONObject("params").getString("lifetime_revenue"));
        // The rewarded ad is stored with its revenue. The next load through the bridge replaces
        // it, as the 0.002 below shows.
        assertEquals(0.05, impl().storage.readRewardedAd().getRevenue(), 0);
        // the game engine's bridge goes the same way
        IronSourceUtils.onAdLoaded(ad("rewarded_video", 0.002).toString());
        assertEquals(0.002, impl().storage.readRewardedAd().getRevenue(), 0);
        // The diagnostic report must show that an impression and a loaded ad were received and
        // that segment reporting is on.
        final String report = MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class).getIntegrationResult();
        assertTrue(report, report.contains("isImpressionReceived: true") && report.contains("isLoadedAdReceived: true")
                && report.contains("isSegmentsReportingEnabled: true"));
    }

    @Test
    public void theSegmentIsTheFirstRangeHoldingTheRevenueOrTheRevenueItself() throws Exception {
        AppRun.startWithConfig(CONFIG);
        final List<games.my.mrgs.internal.config.IronSourceConfig.Segment> segments =
                games.my.mrgs.internal.config.MRGSRemoteConfig.getInstance().getLatestConfig().getIronSourceConfig().getSegments();
        // 0.01 is both the max of low and the min of high. The first matching range wins, so low
        // is returned.
        assertEquals("low", IronSourceUtils.findSuitableSegment(0.01, segments).name);
        assertEquals("high", IronSourceUtils.findSuitableSegment(0.5, segments).name);
        // 2 lies outside every range, so no segment is found.
        assertNull(IronSourceUtils.findSuitableSegment(2, segments));
        // only rewarded videos are stored and segment the player
        IronSourceUtils.onAdLoaded(ad("interstitial", 0.3).toString());
        // Even with segments on, the interstitial loaded at 0.3 leaves nothing stored.
        assertNull(impl().storage.readRewardedAd());
        // without the segment switch nothing is stored
        AppRun.startWithConfig("{\"ironSource\":{\"segmentEnabled\":false}}");
        // After the restart with segmentEnabled false, a rewarded load at 0.3 stores nothing
        // either.
        IronSourceUtils.onAdLoaded(ad("rewarded_video", 0.3).toString());
        assertNull(impl().storage.readRewardedAd());
    }

    @Test
    public void theOtherProxiesForwardEveryCallback() throws Exception {
        AppRun.start();
        // Earlier starts may have left loaded-revenue events on the server, so counts are taken
        // relative to this baseline.
        final int loaded = adEvents("mrgs_ad_loaded_revenue_event").size();
        final List<String> game = new CopyOnWriteArrayList<>();
        // One handler records calls for both proxies, so the list shows the interstitial callbacks
        // followed by the manual rewarded ones.
        final java.lang.reflect.InvocationHandler record = (proxy, method, args) -> game.add(method.getName());
        final AdInfo info = new AdInfo(new ImpressionData(ad("interstitial", 0.01)));
        final LevelPlayInterstitialListenerProxy interstitial = new LevelPlayInterstitialListenerProxy((LevelPlayInterstitialListener)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LevelPlayInterstitialListener.class}, record));
        interstitial.onAdReady(info);
        interstitial.onAdLoadFailed(new IronSourceError(2, "no fill"));
        interstitial.onAdOpened(info);
        interstitial.onAdShowSucceeded(info);
        interstitial.onAdShowFailed(new IronSourceError(3, "failed"), info);
        interstitial.onAdClicked(info);
        interstitial.onAdClosed(info);
        final LevelPlayRewardedVideoManualListenerProxy manual = new LevelPlayRewardedVideoManualListenerProxy((LevelPlayRewardedVideoManualListener)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LevelPlayRewardedVideoManualListener.class}, record));
        manual.onAdReady(info);
        manual.onAdLoadFailed(new IronSourceError(2, "no fill"));
        manual.onAdRewarded(new Placement(1, "Home", false, "coins", 1, null), info);
        assertEquals(List.of("onAdReady", "onAdLoadFailed", "onAdOpened", "onAdShowSucceeded", "onAdShowFailed", "onAdClicked", "onAdClosed",
                "onAdReady", "onAdLoadFailed", "onAdRewarded"), game);
        // Two more loaded-revenue events are expected, one from each proxy's onAdReady; the other
        // callbacks add none.
        AppRun.waitFor(() -> adEvents("mrgs_ad_loaded_revenue_event").size() == loaded + 2);
        // a null listener is allowed: only the tracking runs
        new LevelPlayInterstitialListenerProxy(null).onAdReady(info);
        // The proxy with a null listener still sends its event, so the count rises to three over
        // the baseline.
        AppRun.waitFor(() -> adEvents("mrgs_ad_loaded_revenue_event").size() == loaded + 3);
    }
}
