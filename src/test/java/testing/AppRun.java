/*
 * Gives the tests a repeatable app start and reflective access to SDK internals. newProcess clears
 * every singleton and private field the SDK sets during a run, ends the billing connection and
 * puts uninitialised implementations back. start calls it first, so it can then launch
 * StartActivity through its full lifecycle as a fresh process would. waitFor runs the main looper
 * between short sleeps until a condition holds. get, set and setStatic read or write named private
 * fields, and turn any reflection failure into an AssertionError, so a renamed field fails the
 * test at once.
 */
package testing;

import com.my.sjustice.StartActivity;

import games.my.mrgs.advertising.internal.AdTrackingLinkManager;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSMyGamesBilling;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.ironsource.MRGSIronSource;

import io.didomi.sdk.Didomi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.PlayStore;
import standin.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app as a new process would: Robolectric keeps static state between tests of a JVM, so
 * the SDK's started state is cleared before the launcher starts again.
 */
public final class AppRun {
    /**
     * The id under which tests store the backend config the app will fetch.
     */
    public static final String APP_ID = "207341";

    private AppRun() {
    }

    public static ActivityController<StartActivity> start() {
        // State is cleared first, so nothing from an earlier test carries into this launch.
        newProcess();
        StandInServer.get();
        // PlayStore is installed before the activity is built, so it is in place when setup runs.
        PlayStore.install();
        // setup drives create, start, postCreate, resume and visible, so the activity is fully
        // launched when this returns.
        return Robolectric.buildActivity(StartActivity.class).setup();
    }

    /**
     * Starts the app whose backend holds this config; the second start reads it from the cache,
     * as a returning player's app does.
     */
    public static ActivityController<StartActivity> startWithConfig(String config) {
        StandInServer.get().putConfig(APP_ID, config);
        final android.content.Context context = start().get().getApplicationContext();
        // The first run has fetched the config once it is cached in the remote_config preferences.
        // The second start then begins with that cache in place.
        waitFor(() -> context.getSharedPreferences("mrgservice.remote_config", 0).contains("config"));
        return start();
    }

    /**
     * Every reset must happen before start builds the activity. Fields are looked up by name, so a
     * renamed field fails here rather than leaking state.
     */
    public static void newProcess() {
        final MRGServiceImpl service = MRGServiceImpl.getInstance();
        set(service, "initialized", false);
        set(service, "context", null);
        set(service, "params", null);
        set(service, "currentActivity", null);
        set(service, "startedActivities", 0);
        ((Collection<?>) get(service, "modules")).clear();
        ((Map<?, ?>) get(service, "delegates")).clear();
        set(MRGSRemoteConfig.getInstance(), "latestConfig", null);
        ((Collection<?>) get(MRGSRemoteConfig.getInstance(), "listeners")).clear();
        // Singletons held in static fields are dropped, so the next start builds them anew.
        setStatic(MRGSCCPA.class, "sInstance", null);
        setStatic(MRGSGDPR.class, "instance", null);
        setStatic(MRGSCOPPA.class, "instance", null);
        setStatic(MRGSDidomi.class, "instance", null);
        setStatic(MRGSAnalytics.class, "instance", null);
        setStatic(Didomi.class, "instance", null);
        // Billing goes back to its placeholder only after the old base's BillingClient connections
        // are ended, so no client from an earlier run keeps answering.
        final Object billing = MRGSBilling.getInstance();
        // the old process's store connection ends with it
        final Object base = get(billing, "base");
        // Only fields declared on the base's own class are scanned, and every one of type
        // BillingClient has its connection ended.
        for (Field field : base.getClass().getDeclaredFields()) {
            if (field.getType() == com.android.billingclient.api.BillingClient.class) {
                ((com.android.billingclient.api.BillingClient) get(base, field.getName())).endConnection();
            }
        }
        set(billing, "base", get(billing, "placeholder"));
        set(billing, "delegate", null);
        set(billing, "autoRestore", false);
        set(MRGSMyGamesBilling.getInstance(), "base", create("games.my.mrgs.billing.UninitializedBilling"));
        set(MRGSGooglePlayGames.getInstance(), "base", create("games.my.mrgs.authentication.google.play.internal.GooglePlayGamesFake"));
        set(MRGSMyGames.getInstance(), "base", create("games.my.mrgs.authentication.mygames.internal.MyGamesFake"));
        set(MRGSFacebook.getInstance(), "base", create("games.my.mrgs.authentication.facebook.internal.FacebookFake"));
        set(MRGSIronSource.getInstance(), "base", create("games.my.mrgs.ironsource.internal.IronSourceFake"));
        // Clearing the mediation SDK's impression listeners stops listeners registered by an
        // earlier start from receiving the impressions a later test sends.
        try {
            setStatic(Class.forName("games.my.mrgs.advertising.internal.MRGSPriceKeeper"), "instance", null);
            // the mediation SDK's impression listeners
            final Object impressions = Class.forName("com.ironsource.xk").getMethod("b").invoke(null);
            ((Collection<?>) impressions.getClass().getMethod("a").invoke(impressions)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The link manager is left empty, unprepared and marked shut down.
        final AdTrackingLinkManager links = AdTrackingLinkManager.getInstance();
        ((Collection<?>) get(links, "readyLinks")).clear();
        ((AtomicBoolean) get(links, "isPrepared")).set(false);
        ((AtomicBoolean) get(links, "isShutDown")).set(true);
    }

    /**
     * Builds an instance through the declared no-argument constructor, private or not; each
     * integration's base is replaced this way. A missing class or constructor fails the test.
     */
    private static Object create(String className) {
        try {
            final Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets background work and the main looper run until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of one main-looper idle and a 20 ms sleep, which gives the 10 s in
        // the doc comment. The loop stops early once the condition is true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so a pass in the last round still counts.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static Object get(Object target, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's runtime class, not
            // inherited ones, so the field must be declared on that exact class.
            final Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            final Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Passing a null target is how reflection sets a static field.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            final Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
