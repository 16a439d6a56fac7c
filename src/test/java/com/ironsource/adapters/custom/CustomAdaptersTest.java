/*
 * Drives MRGSCustomAdapter and ApptimismCustomAdapter under Robolectric the way the mediation SDK
 * would. adUnit builds NetworkSettings that name the custom network and its unit class, and
 * obtains the ad unit by reflection. Each test then calls init, loadAd, showAd and releaseMemory
 * on that unit. Every listener is a dynamic proxy that appends the method name and its arguments
 * to the shared calls list. next waits for the oldest entry and removes it, so assertions read
 * callbacks strictly in arrival order. StandInServer serves the campaigns and records the requests
 * the SDK sends.
 */
package com.ironsource.adapters.custom;

import android.app.Activity;

import com.apptimism.Apptimism;
import com.apptimism.ads.InterstitialAd;
import com.apptimism.ads.RewardedAd;
import com.ironsource.adapters.custom.apptimism.ApptimismCustomAdapter;
import com.ironsource.adapters.custom.mrgs.MRGSCustomAdapter;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.LoadWhileShowSupportState;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomAdaptersTest {
    /**
     * Written by every proxy and drained by next; a copy-on-write list lets callbacks on other
     * threads append while the test thread removes entries.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** A mediation listener that records each call with its arguments. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        // Every listener method is answered by this one handler and returns null, which only works
        // for methods with void or object results.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Object methods are answered here and never recorded, so printing or hashing a
            // listener adds no entry: toString gives the interface's simple name, hashCode gives
            // 0, and equals gives false.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("toString") ? type.getSimpleName() : method.getName().equals("hashCode") ? 0 : false;
            }
            // An entry is the method name, followed by a space and Arrays.toString of the
            // arguments when there are any; a call onAdShowFailed(2, "Couldn't show ...") becomes
            // "onAdShowFailed [2, Couldn't show ...]", the form the assertions compare.
            calls.add(method.getName() + (args == null ? "" : " " + java.util.Arrays.toString(args)));
            return null;
        });
    }

    private String next() {
        // Blocks until some callback has been recorded, then removes the oldest one; each call
        // consumes exactly one callback, so one unexpected extra callback would shift every later
        // assertion.
        AppRun.waitFor(() -> !calls.isEmpty());
        return calls.remove(0);
    }

    /**
     * Plays the mediation SDK: it creates a custom network's ad unit, and the unit's network
     * adapter, from the class names its ad server gives.
     */
    private static BaseAdAdapter<?, ?> adUnit(String provider, String network, JSONObject app, JSONObject units, IronSource.AD_UNIT unit) throws Exception {
        // The app-level settings get the custom network's name, its adapter package (the
        // lowercased network name under com.ironsource.adapters.custom) and its adapter class
        // name; for MRGS these are com.ironsource.adapters.custom.mrgs and MRGSCustomAdapter,
        // matching the imported classes.
        app.put("customNetwork", network).put("customNetworkPackage", "com.ironsource.adapters.custom." + network.toLowerCase())
                .put("customNetworkAdapterName", network + "CustomAdapter");
        // Same pattern for the unit class: MRGS with INTERSTITIAL gives MRGSCustomInterstitial,
        // and any other unit kind gives MRGSCustomRewardedVideo.
        final String unitClass = network + (unit == IronSource.AD_UNIT.INTERSTITIAL ? "CustomInterstitial" : "CustomRewardedVideo");
        // units is copied through its JSON text for each of the two unit-level settings, so adding
        // the class name changes neither the caller's object nor the other copy; the last two
        // settings objects are empty.
        final NetworkSettings settings = new NetworkSettings(provider, network, network, network, app,
                new JSONObject(units.toString()).put("customNetworkAdapterName", unitClass),
                new JSONObject(units.toString()).put("customNetworkAdapterName", unitClass), new JSONObject(), new JSONObject());
        // Reflection calls a static no-argument method and then, on the object it returns, a
        // method taking the settings, the unit kind and a fresh random UUID; that method's result
        // is cast to BaseAdAdapter, and any reflective failure surfaces as the declared Exception.
        final Class<?> repository = Class.forName("com.ironsource.mediationsdk.c");
        final Object instance = repository.getMethod("b").invoke(null);
        return (BaseAdAdapter<?, ?>) repository.getMethod("a", NetworkSettings.class, IronSource.AD_UNIT.class, UUID.class)
                .invoke(instance, settings, unit, UUID.randomUUID());
    }

    private static AdData adData() {
        // Every call gets fresh AdData whose only server data is adUnit set to interstitial, even
        // for rewarded units; the check request below echoes this value as isrcAdUnit.
        return new AdData(null, null, Map.of("adUnit", "interstitial"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mrgsInterstitialShowsAnOwnAdvert() throws Exception {
        final Activity activity = AppRun.start().get();
        final byte[] image = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);
        // The server holds a single static campaign, m1, with its image served from the same
        // server; check_hash_disabled is set instead of an image_hash.
        StandInServer.get().putFile("/ads/m1/banner.png", image);
        StandInServer.get().putCampaign(new JSONObject().put("id", "m1").put("type", "static").put("link", "https://mrgs.my.games/store/m1")
                .put("image", "https://mrgs.my.games/ads/m1/banner.png").put("check_hash_disabled", true));
        // The app settings carry the credentials under mrgs in the colon-separated form the
        // credentials test checks; the unit settings carry inst-1, the instance id that the check
        // request must echo.
        final BaseInterstitial<MRGSCustomAdapter> interstitial = (BaseInterstitial<MRGSCustomAdapter>) adUnit("MRGS", "MRGS",
                new JSONObject().put("mrgs", "a:b"), new JSONObject().put("mrgs", "inst-1"), IronSource.AD_UNIT.INTERSTITIAL);
        interstitial.getNetworkAdapter().init(adData(), activity, listener(NetworkInitializationListener.class));
        assertEquals("onInitSuccess", next());
        // Without the remote config flag the adapter answers NONE; the same adapter answers
        // LOAD_WHILE_SHOW_BY_NETWORK once the config further down is loaded.
        assertEquals(LoadWhileShowSupportState.NONE, interstitial.getNetworkAdapter().getLoadWhileShowSupportedState(new NetworkSettings("MRGS")));
        final InterstitialAdListener ads = listener(InterstitialAdListener.class);
        // Showing before any load fails at once with code 2 and the null-advert message; the same
        // listener is then reused for the load.
        interstitial.showAd(adData(), ads);
        assertEquals("onAdShowFailed [2, Couldn't show interstitial, cause advert is null.]", next());
        interstitial.loadAd(adData(), activity, ads);
        assertEquals("onAdLoadSuccess", next());
        // A successful load must already have sent an iuas_check_campaign request, whose JSON
        // holds the unit's instance id, the AdData adUnit value and mediation set to true.
        final JSONObject check = StandInServer.get().transfers("iuas_check_campaign").get(0).json();
        assertEquals("inst-1", check.getString("isrcInstanceId"));
        assertEquals("interstitial", check.getString("isrcAdUnit"));
        assertTrue(check.getBoolean("mediation"));
        assertTrue(interstitial.isAdAvailable(adData()));
        interstitial.showAd(adData(), ads);
        assertEquals("onAdOpened", next());
        // Showing starts PlayableAdsActivity by intent, and Robolectric doesn't run it, so the
        // test builds the activity from the recorded intent and dismisses its
        // PlayableAdsController dialog fragment, which must produce onAdClosed.
        final android.content.Intent screen = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final Activity shown = Robolectric.buildActivity(games.my.mrgs.advertising.internal.PlayableAdsActivity.class, screen).setup().get();
        ((android.app.DialogFragment) shown.getFragmentManager().findFragmentByTag("PlayableAdsController")).dismiss();
        assertEquals("onAdClosed", next());
        // releaseMemory drops the loaded advert, so the unit no longer reports an ad as available.
        interstitial.releaseMemory();
        assertFalse(interstitial.isAdAvailable(adData()));

        // the mediation's own ad server turns load-while-show on
        AppRun.startWithConfig("{\"ironSourceAdapter\":{\"loadWhileShow\":true}}");
        // The answer changed for the same adapter instance, so the state is read at call time
        // rather than fixed at init.
        assertEquals(LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK, interstitial.getNetworkAdapter().getLoadWhileShowSupportedState(new NetworkSettings("MRGS")));
        // A unit whose mrgs instance id is empty fails to load with ADAPTER_ERROR_TYPE_INTERNAL
        // and code 0.
        final BaseInterstitial<MRGSCustomAdapter> noInstance = (BaseInterstitial<MRGSCustomAdapter>) adUnit("MRGS-empty", "MRGS",
                new JSONObject().put("mrgs", "a:b"), new JSONObject().put("mrgs", ""), IronSource.AD_UNIT.INTERSTITIAL);
        noInstance.loadAd(adData(), activity, ads);
        assertEquals("onAdLoadFailed [ADAPTER_ERROR_TYPE_INTERNAL, 0, Couldn't load rewarded video, cause instance is null or empty.]", next());
    }

    @Test
    public void mrgsAdapterStartsTheSdkWithTheAppSettingsCredentials() throws Exception {
        // A new process and a plain Activity are used instead of AppRun.start, so the initialized
        // state checked after the loop comes from the adapter's own init.
        AppRun.newProcess();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // App settings with no mrgs key fail init with code 1002 and the same message as an empty
        // value.
        final BaseInterstitial<?> noKey = (BaseInterstitial<?>) adUnit("MRGS-no-key", "MRGS",
                new JSONObject(), new JSONObject().put("mrgs", "inst-1"), IronSource.AD_UNIT.INTERSTITIAL);
        noKey.getNetworkAdapter().init(adData(), activity, listener(NetworkInitializationListener.class));
        assertEquals("onInitFailed [1002, credentials is empty.]", next());
        // Each row pairs an mrgs value with the one callback expected for it. An empty value fails
        // as empty. A value without a colon, or with one only at the start, fails as missing the
        // colon. A value with nothing after the colon fails as missing appId or appSecret. A value
        // with both parts succeeds.
        for (String[] credentials : new String[][] {
                {"", "onInitFailed [1002, credentials is empty.]"},
                {"207341", "onInitFailed [1002, credential doesn't have \":\"]"},
                {":secret", "onInitFailed [1002, credential doesn't have \":\"]"},
                {"207341:", "onInitFailed [1002, credential doesn't have appId or appSecret.]"},
                {"207341:sj-stand-in-secret", "onInitSuccess"}}) {
            // The provider name includes the credentials value, so each row builds its unit from
            // its own settings.
            final BaseInterstitial<?> interstitial = (BaseInterstitial<?>) adUnit("MRGS-" + credentials[0], "MRGS",
                    new JSONObject().put("mrgs", credentials[0]), new JSONObject().put("mrgs", "inst-1"), IronSource.AD_UNIT.INTERSTITIAL);
            interstitial.getNetworkAdapter().init(adData(), activity, listener(NetworkInitializationListener.class));
            // The credentials value is the assertion message, so a failure names its row.
            assertEquals(credentials[0], credentials[1], next());
        }
        // The successful row leaves the SDK initialized, with platform ANDROID among its params.
        assertTrue(games.my.mrgs.MRGService.getInstance().isInitialized());
        assertEquals(games.my.mrgs.MRGSPlatform.ANDROID, AppRun.get(games.my.mrgs.internal.MRGServiceImpl.getInstance().getParams(), "platform"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void apptimismAdsLoadShowRewardAndGetTheImpressions() throws Exception {
        final Activity activity = AppRun.start().get();
        // Both units use app key apt-key. Their cpmValue strings, 2.5 and 4.0, are the prices
        // offered below; loads succeed only after those offers.
        final BaseInterstitial<ApptimismCustomAdapter> interstitial = (BaseInterstitial<ApptimismCustomAdapter>) adUnit("Apptimism", "Apptimism",
                new JSONObject().put("appKey", "apt-key"), new JSONObject().put("cpmValue", "2.5"), IronSource.AD_UNIT.INTERSTITIAL);
        final BaseRewardedVideo<ApptimismCustomAdapter> rewarded = (BaseRewardedVideo<ApptimismCustomAdapter>) adUnit("Apptimism", "Apptimism",
                new JSONObject().put("appKey", "apt-key"), new JSONObject().put("cpmValue", "4.0"), IronSource.AD_UNIT.REWARDED_VIDEO);
        // One init, through the interstitial's network adapter, sets the app key and also serves
        // the rewarded unit, which is never initialized itself.
        interstitial.getNetworkAdapter().init(adData(), activity, listener(NetworkInitializationListener.class));
        assertEquals("onInitSuccess", next());
        assertEquals("apt-key", Apptimism.INSTANCE.getAppKey());

        final InterstitialAdListener ads = listener(InterstitialAdListener.class);
        interstitial.loadAd(adData(), activity, ads);
        // Before any price is offered, the load fails with internal error code 1.
        assertEquals("onAdLoadFailed [ADAPTER_ERROR_TYPE_INTERNAL, 1, Couldn't load rewarded video]", next());
        // Both prices are offered before either load; the rewarded load further down relies on the
        // 4.0 offer.
        Apptimism.INSTANCE.offer("2.5");
        Apptimism.INSTANCE.offer("4.0");
        interstitial.loadAd(adData(), activity, ads);
        assertEquals("onAdLoadSuccess", next());
        assertTrue(interstitial.isAdAvailable(adData()));
        interstitial.showAd(adData(), ads);
        // A successful show reports onAdOpened and then onAdShowSuccess, in that order.
        assertEquals("onAdOpened", next());
        assertEquals("onAdShowSuccess", next());
        // AppRun.get reads the unit's interstitialAd member, so the test can click and finish the
        // ad itself; these yield onAdClicked and then onAdClosed.
        final InterstitialAd shownInterstitial = (InterstitialAd) AppRun.get(interstitial, "interstitialAd");
        shownInterstitial.click();
        shownInterstitial.finish();
        assertEquals("onAdClicked", next());
        assertEquals("onAdClosed", next());
        // A finished ad is no longer available, even before releaseMemory runs.
        assertFalse(interstitial.isAdAvailable(adData()));
        interstitial.releaseMemory();
        interstitial.showAd(adData(), ads);
        // After releaseMemory, showing fails with code 2 and the null-advert message.
        assertEquals("onAdShowFailed [2, Couldn't show rewarded video, cause advert is null]", next());

        final RewardedVideoAdListener videos = listener(RewardedVideoAdListener.class);
        rewarded.loadAd(adData(), activity, videos);
        assertEquals("onAdLoadSuccess", next());
        rewarded.showAd(adData(), videos);
        assertEquals("onAdOpened", next());
        assertEquals("onAdShowSuccess", next());
        ((RewardedAd) AppRun.get(rewarded, "rewardedAd")).finish();
        // For the rewarded unit, finishing the ad reports onAdClosed before onAdRewarded.
        assertEquals("onAdClosed", next());
        assertEquals("onAdRewarded", next());
        // a shown ad can't be shown again
        rewarded.showAd(adData(), videos);
        assertEquals("onAdOpened", next());
        // A repeated show still reports onAdOpened first, then fails with code 3.
        assertEquals("onAdShowFailed [3, The ad can't be shown.]", next());

        // the mediation's impressions reach Apptimism
        final Object listeners = Class.forName("com.ironsource.xk").getMethod("b").invoke(null);
        for (Object impressions : (java.util.Collection<?>) listeners.getClass().getMethod("a").invoke(listeners)) {
            ((com.ironsource.mediationsdk.impressionData.ImpressionDataListener) impressions).onImpressionSuccess(new com.ironsource.mediationsdk.impressionData.ImpressionData(
                    new JSONObject().put("adNetwork", "apptimism").put("revenue", 0.03).put("adUnit", "rewarded_video").put("segmentName", "high")));
        }
        // Exactly one impression reaches Apptimism.
        assertEquals(1, Apptimism.INSTANCE.getImpressions().size());
        final com.apptimism.internal.mediation.MediationImpressionData impression = Apptimism.INSTANCE.getImpressions().get(0);
        assertEquals("ironsource", impression.getMediationNetwork());
        assertEquals(0.03, impression.getRevenue(), 0);
        // The impression is relabelled on its way in: mediation network ironsource, revenue 0.03
        // unchanged, and segmentName renamed segment_name, with empty lifetime_revenue and ab
        // entries because the ImpressionData had none.
        assertEquals(Map.of("segment_name", "high", "lifetime_revenue", "", "ab", ""), impression.getAdditionalData());
    }
}
