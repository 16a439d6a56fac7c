/*
 * Runs the SDK core as one process-wide singleton. start keeps the application context and params
 * and registers for activity lifecycle callbacks. It then reads the cached backend config, loads
 * every module named in MRGSModules by reflection and keeps those whose init succeeds; the fresh
 * config is fetched last. Afterwards the lifecycle callbacks count started activities to tell when
 * the app comes to the foreground and leaves it, and pass those events to lifecycle modules, while
 * ad events go to advertising modules.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.FirebaseUtils;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service itself: it keeps the app's context and params, loads the modules, follows the
 * activities and hands the app's lifecycle, config updates and ad revenue to the modules.
 */
public final class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {
    /**
     * Created when the class loads; the private constructor makes it the only instance, and the
     * static setAppContext writes into it.
     */
    private static final MRGServiceImpl INSTANCE = new MRGServiceImpl();
    /** The sign-in modules' providers of the player's social credentials, by class name. */
    private static final String[] CREDENTIALS_PROVIDERS = {"games.my.mrgs.authentication.facebook.internal.CredentialsProvider"};

    /**
     * Filled by loadModule during start and read by lifecycle callbacks through getModules; the
     * copy-on-write list lets those reads iterate while a module is being added.
     */
    private final List<MRGSModule> modules = new CopyOnWriteArrayList<>();
    /**
     * One delegate per action; registering the same action again replaces the earlier one.
     */
    private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates = new ConcurrentHashMap<>();
    private final MRGSHost host = new MRGSHost();
    /**
     * The caller's module params keyed by their runtime class; two params of the same class keep
     * the last one given.
     */
    private final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams = new HashMap<>();
    /**
     * Integration blocks from the config cached by an earlier run, fixed at start; empty when
     * nothing was cached.
     */
    private volatile Map<String, JSONObject> serverParams = Collections.emptyMap();
    private volatile Context context;
    private volatile MRGServiceParams params;
    /**
     * Set only after every module has been tried, so isInitialized turns true only once loading is
     * over.
     */
    private volatile boolean initialized;
    private volatile Activity currentActivity;
    /**
     * Started minus stopped activities; above zero the app has a started activity.
     */
    private int startedActivities;

    private MRGServiceImpl() {
    }

    public static MRGServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context of the given one; null is ignored.
     */
    public static void setAppContext(Context context) {
        // Prefers the application context; when getApplicationContext gives null, the given
        // context itself is kept.
        if (context != null) {
            INSTANCE.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public Context getContext() {
        return context;
    }

    public MRGServiceParams getParams() {
        return params;
    }

    public MRGSHost getHost() {
        return host;
    }

    /**
     * Starts once; later calls are ignored.
     */
    public synchronized void start(Context context, MRGServiceParams params, MRGSModuleParams... modulesParams) {
        // start is synchronized, so of two concurrent calls only the first passes this check.
        if (initialized) {
            MRGSLog.d("MRGService is already started");
            return;
        }
        setAppContext(context);
        this.params = params;
        SelfDiagnostics.core.start();
        ((Application) this.context).registerActivityLifecycleCallbacks(this);
        InAppPurchaseTracker.getInstance().initializeBillingWrapper(this.context);
        // hands the stored AppsFlyer consent to the AppsFlyer SDK
        MRGSAnalytics.getInstance().getAppsFlyer();

        final MRGSRemoteConfig remoteConfig = MRGSRemoteConfig.getInstance();
        // Loaded before the modules so their init sees the integration blocks of the last run; on
        // a first run latestConfig stays null and serverParams is empty.
        remoteConfig.loadCached(this.context);
        final MRGSConfig config = remoteConfig.getLatestConfig();
        serverParams = config != null ? config.getIntegrations() : Collections.emptyMap();
        moduleParams.clear();
        for (MRGSModuleParams given : modulesParams) {
            moduleParams.put(given.getClass(), given.copy());
        }
        // Modules load one at a time in the order values() returns; a failure in one is logged and
        // the rest still load.
        for (MRGSModules module : MRGSModules.values()) {
            loadModule(module.moduleName, module.className);
        }
        initialized = true;
        SelfDiagnostics.core.passed(SelfDiagnostics.Tests.CORE_INITIALIZATION);

        // Added after the module listeners, so update calls it after them; it fires on every
        // config that arrives.
        remoteConfig.addListener(updated -> SelfDiagnostics.core.passed(SelfDiagnostics.Tests.APPLICATION_RUN));
        // Asynchronous: start returns before the answer, and a fresh config reaches modules only
        // through OnUpdateConfigListener, never through the serverParams they got at init.
        remoteConfig.fetch(this.context, params.getAppId());
    }

    /**
     * Creates the module by its class name and starts it; a module whose class is absent is
     * skipped, one whose init answers false stays off.
     */
    void loadModule(String moduleName, String className) {
        final Class<?> moduleClass;
        try {
            // A missing class means the app does not include that module; it is logged and
            // skipped.
            moduleClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            MRGSLog.d("MRGService: module " + moduleName + " is not in the app");
            return;
        }
        try {
            final Constructor<?> constructor = moduleClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            final MRGSModule instance = (MRGSModule) constructor.newInstance();
            // Each module gets this service, the app params, the shared moduleParams map and the
            // cached server blocks; on false it is not added, so no event reaches it.
            if (!instance.init(this, params, moduleParams, serverParams)) {
                MRGSLog.d("MRGService: module " + moduleName + " has no configuration and is off");
                return;
            }
            modules.add(instance);
            // Only modules that implement the listener interface hear later configs.
            if (instance instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                MRGSRemoteConfig.getInstance().addListener((MRGSRemoteConfig.OnUpdateConfigListener) instance);
            }
            MRGSLog.d("MRGService: module " + instance.getName() + " " + instance.getVersionString() + " started");
        } catch (Throwable e) {
            MRGSLog.error("MRGService: module " + moduleName + " failed to start", e);
        }
    }

    /**
     * The started modules that are of the given type.
     */
    public <T> List<T> getModules(Class<T> type) {
        // Returns a new list in load order, empty before start; a module implementing several
        // interfaces appears in the list for each of them.
        final List<T> result = new ArrayList<>();
        for (MRGSModule module : modules) {
            if (type.isInstance(module)) {
                result.add(type.cast(module));
            }
        }
        return result;
    }

    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        delegates.put(action, delegate);
    }

    MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(String action) {
        // ConcurrentHashMap.get throws on a null key, hence the check; an action with no delegate
        // registered also gives null.
        return action != null ? delegates.get(action) : null;
    }

    /**
     * What the backend hears with each message: the device, and the player's social sessions as
     * the sign-in modules in the app give them. May block, so never on the UI thread.
     */
    MRGSMap commonParams() {
        final MRGSMap params = new MRGSMap();
        // Waits for the device id, which is why this method must stay off the UI thread.
        params.put("device_id", DeviceUtils.getDeviceIdBlocking());
        // The instance id is added only when Firebase is in the app and gives a non-null id;
        // otherwise the key is absent.
        if (FirebaseUtils.isLibExist()) {
            final String instanceId = FirebaseUtils.getAppInstanceId();
            if (instanceId != null) {
                params.put("firebase_app_instance_id", instanceId);
            }
        }
        final MRGSList credentials = new MRGSList();
        // Each provider class is instantiated anew on every call; a result that is not a List adds
        // nothing.
        for (String provider : CREDENTIALS_PROVIDERS) {
            try {
                final Constructor<?> constructor = Class.forName(provider).getDeclaredConstructor();
                constructor.setAccessible(true);
                final Object given = ((Provider<?>) constructor.newInstance()).get();
                if (given instanceof List) {
                    credentials.addAll((List<?>) given);
                }
            } catch (ClassNotFoundException e) {
                // that network's sign-in is not in the app
            } catch (ReflectiveOperationException e) {
                MRGSLog.error("MRGService: can't ask " + provider, e);
            }
        }
        // Always present, as an empty list when no sign-in module gives credentials.
        params.put("social_credentials", credentials);
        return params;
    }

    public void onAdOpen(String format) {
        // Every started advertising module hears the event, in load order; with none, nothing
        // happens.
        for (MRGSAdvertisingProvider provider : getModules(MRGSAdvertisingProvider.class)) {
            provider.onAdOpen(format);
        }
    }

    public void onAdLoaded(double price, String currency, String format) {
        for (MRGSAdvertisingProvider provider : getModules(MRGSAdvertisingProvider.class)) {
            provider.onAdLoaded(price, currency, format);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public boolean isAppActive() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        // True only for the step from zero to one. Example: A starts (0 to 1, the app starts), B
        // starts over it (1 to 2), A stops (2 to 1), so only A's start counts as the app starting.
        final boolean appStarts = startedActivities++ == 0;
        final List<MRGSLifecycleModule> lifecycleModules = getModules(MRGSLifecycleModule.class);
        // onStart runs for every started activity, and before any onAppStart.
        for (MRGSLifecycleModule module : lifecycleModules) {
            module.onStart(activity);
        }
        if (appStarts) {
            // the session's "online" message; its answer goes to the delegate registered for "online"
            MRGSTransferManager.addToSendingBuffer(new MRGSMap().addObject("GET", new MRGSMap("action", "online")));
            SelfDiagnostics.core.passed(SelfDiagnostics.Tests.TRACKING_SESSIONS);
            for (MRGSLifecycleModule module : lifecycleModules) {
                module.onAppStart(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        // Purchase tracking runs on every resume, not only when the app comes to the foreground.
        InAppPurchaseTracker.getInstance().trackPurchasesIfAvailable(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The zero check keeps the count from going negative when an activity stops that started
        // before these callbacks were registered; onAppStop runs only when the count drops to
        // zero.
        if (startedActivities > 0 && --startedActivities == 0) {
            for (MRGSLifecycleModule module : getModules(MRGSLifecycleModule.class)) {
                module.onAppStop(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the current one, so a newer activity set by
        // a later callback stays.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
