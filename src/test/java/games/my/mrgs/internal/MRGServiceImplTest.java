/*
 * Tests the core MRGServiceImpl under Robolectric. It covers starting the service and following
 * activities, loading modules by class name and forwarding lifecycle and ad events to them,
 * fetching and caching remote config, requests and queued transfers reaching StandInServer, and
 * the integration check. RecordingModule is the probe: the service creates it from its class name,
 * and it appends what it receives to the static EVENTS list that the tests compare. Backend
 * effects are counted from requests the server recorded, as before-and-after differences.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import com.my.sjustice.StartActivity;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceImplTest {
    /**
     * Static because the service, not the test, creates the module instances. A copy-on-write list
     * lets callbacks on other threads append while the test reads.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** A module as the service sees one: it records what reaches it. */
    static class RecordingModule extends MRGSLifecycleModule
            implements MRGSRemoteConfig.OnUpdateConfigListener, MRGSAdvertisingProvider, OnIntegrationInterceptor {
        private RecordingModule() {
        }

        @Override public String getBuild() { return "1"; }
        @Override public String getName() { return "Recording"; }
        @Override public String getVersion() { return "1.0"; }
        @Override public String getVersionString() { return "1.0:1"; }

        @Override
        public boolean init(MRGService service, MRGServiceParams params,
                            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                            Map<String, JSONObject> serverParams) {
            // serverParams is keyed by integration name; this is how the config's integration
            // block reaches init.
            final JSONObject facebook = serverParams.get("Facebook");
            // The tests compare this line's prefix, or the whole line once a cached config
            // supplies the integration block.
            EVENTS.add("init " + params.getAppId() + " modules=" + modulesParams.size()
                    + " facebook=" + (facebook != null ? facebook.optString("appId") : null));
            return true;
        }

        @Override public void onStart(Activity activity) { EVENTS.add("start " + activity.getClass().getSimpleName()); }
        @Override public void onAppStart(Activity activity) { EVENTS.add("appStart"); }
        @Override public void onAppStop(Activity activity) { EVENTS.add("appStop"); }
        @Override public void onConfigUpdated(MRGSConfig config) { EVENTS.add("config newBilling=" + config.isNewBillingAvailable()); }
        @Override public void onAdLoaded(double price, String currency, String format) { EVENTS.add("loaded " + price + " " + currency + " " + format); }
        @Override public void onAdOpen(String format) { EVENTS.add("open " + format); }
        /**
         * Adds a parameter to the check request. The result reports it under received, which
         * onIntegrationResult logs as "integration 1".
         */
        @Override public void onInterceptRequest(CheckIntegrationRequest request) { request.addPostParam("is_using_recording", 1); }
        @Override public void onIntegrationResult(CheckIntegrationResult result) { EVENTS.add("integration " + result.getAnswer().getFromPath("received", "is_using_recording")); }
    }

    /** A module without configuration: its init answers false. */
    static class OffModule extends RecordingModule {
        @Override
        public boolean init(MRGService service, MRGServiceParams params,
                            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                            Map<String, JSONObject> serverParams) {
            // Answering false keeps the module out of the service. Since OffModule is a
            // RecordingModule, a count of one below proves it was dropped.
            return false;
        }
    }

    @Test
    public void startKeepsTheAppAndFollowsItsActivities() {
        // In a fresh process the singleton exists but is not initialized until the app starts.
        AppRun.newProcess();
        assertSame(MRGServiceImpl.getInstance(), MRGService.getInstance());
        assertFalse(MRGService.getInstance().isInitialized());

        // The online count is read before the start because that start itself sends one online
        // transfer.
        final int online = StandInServer.get().transfers("online").size();
        final ActivityController<StartActivity> controller = AppRun.start();
        final MRGService service = MRGService.getInstance();
        assertTrue(service.isInitialized());
        assertEquals(AppRun.APP_ID, MRGSApplication.getInstance().getAppId());
        assertSame(controller.get().getApplication(), MRGService.getAppContext());
        assertSame(controller.get(), service.getCurrentActivity());
        assertTrue(service.isAppActive());

        controller.pause().stop();
        assertFalse(service.isAppActive());
        // each time the app comes to the foreground the backend hears it is online
        controller.start();
        // Two more than before: one for the first start and one for this return to the foreground.
        AppRun.waitFor(() -> StandInServer.get().transfers("online").size() == online + 2);
    }

    @Test
    public void modulesAreLoadedByClassNameAndHearTheApp() {
        final ActivityController<StartActivity> controller = AppRun.start();
        final MRGServiceImpl service = MRGServiceImpl.getInstance();
        EVENTS.clear();
        // A class that cannot be found and a module whose init fails are both skipped without
        // throwing.
        service.loadModule("Absent", "games.my.mrgs.absent.MRGSAbsentModule");
        service.loadModule("Off", OffModule.class.getName());
        service.loadModule("Recording", RecordingModule.class.getName());
        assertEquals(1, service.getModules(RecordingModule.class).size());
        // Only the Recording module's init line is recorded, with no module params passed.
        assertEquals(1, EVENTS.size());
        assertTrue(EVENTS.get(0).startsWith("init " + AppRun.APP_ID + " modules=0"));

        controller.pause().stop();
        // Stopping and then starting yields appStop, then start for the activity before appStart.
        // The ad calls are forwarded in order after them.
        controller.start().resume();
        service.onAdLoaded(0.02, "USD", "interstitial");
        service.onAdOpen("rewarded");
        // the backend's config may answer meanwhile
        EVENTS.removeIf(event -> event.startsWith("config"));
        // subList skips the init line at index zero.
        assertEquals(List.of("appStop", "start StartActivity", "appStart", "loaded 0.02 USD interstitial", "open rewarded"),
                EVENTS.subList(1, EVENTS.size()));
    }

    @Test
    public void remoteConfigIsFetchedCachedAndItsBlocksReachModules() {
        final StandInServer server = StandInServer.get();
        final int asked = configRequests(server);
        AppRun.start();
        // Waits for the first config request. The server has no config for this app yet, so none
        // is stored.
        AppRun.waitFor(() -> configRequests(server) > asked);
        assertNull(MRGSRemoteConfig.getInstance().getLatestConfig());

        // Once the server has a config, an explicit fetch delivers it to loaded modules through
        // onConfigUpdated.
        server.putConfig(AppRun.APP_ID, "{\"newBilling\":true,\"integrations\":{\"Facebook\":{\"enable\":true,\"appId\":\"fb-1\"}}}");
        EVENTS.clear();
        MRGServiceImpl.getInstance().loadModule("Recording", RecordingModule.class.getName());
        MRGSRemoteConfig.getInstance().fetch(MRGService.getAppContext(), AppRun.APP_ID);
        AppRun.waitFor(() -> EVENTS.contains("config newBilling=true"));
        assertTrue(MRGSRemoteConfig.getInstance().getLatestConfig().isNewBillingAvailable());

        // the next start reads the cached config before the backend answers
        AppRun.start();
        assertNotNull(MRGSRemoteConfig.getInstance().getLatestConfig());
        EVENTS.clear();
        MRGServiceImpl.getInstance().loadModule("Recording", RecordingModule.class.getName());
        // The cached config feeds serverParams at init, so the integration block's app id appears
        // in the init line.
        assertEquals("init " + AppRun.APP_ID + " modules=0 facebook=fb-1", EVENTS.get(0));
    }

    /**
     * Counts requests on the config path, so a rising count shows a new fetch.
     */
    private static int configRequests(StandInServer server) {
        int count = 0;
        for (StandInServer.Request request : server.requests()) {
            if (request.path.startsWith("/api/v1/config/")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void requestsAndTransfersReachTheBackendAndAnswersTheirDelegate() {
        AppRun.start();
        final AtomicReference<HttpResponse> answer = new AtomicReference<>();
        // Asks for the config of an unknown app; the server answers 404 with a body naming the
        // cause.
        final HttpRequest request = new HttpRequest.Builder()
                .url(MRGServiceImpl.getInstance().getHost().config("no-such-app")).get().build();
        TransferManager.requestAsync(request, new Callback() {
            // Failures are ignored, so an I/O failure leaves answer null and the wait does not
            // end.
            @Override public void onFailure(Call call, IOException e) { }
            @Override public void onResponse(Call call, HttpResponse response) { answer.set(response); }
        });
        AppRun.waitFor(() -> answer.get() != null);
        assertEquals(404, answer.get().code());
        assertTrue(answer.get().body().contains("unknown app"));

        final AtomicReference<String> finished = new AtomicReference<>();
        // The GET map carries the action that picks the delegate plus the query parameters, and
        // the POST map becomes the JSON body.
        final MRGSMap message = new MRGSMap()
                .addObject("GET", new MRGSMap("action", "echoTest").addObject("sq", "7"))
                .addObject("POST", new MRGSMap("payload", "hello"));
        MRGServiceImpl.getInstance().registerTransferManagerDelegate("echoTest", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override public void uploadFailed(MRGSMap origRequest, String error, MRGSMap params) { finished.set("failed " + error); }
            @Override public void uploadFinished(String responseBody, MRGSMap params) {
                // This is an identity comparison: the delegate must get back the very MRGSMap that
                // was queued.
                finished.set(params == message ? responseBody : "other message");
            }
        });
        MRGSTransferManager.addToSendingBuffer(message);
        AppRun.waitFor(() -> finished.get() != null);
        // The assertion message is the body itself, shown when the body lacks the echoed action.
        assertTrue(finished.get(), finished.get().contains("\"action\":\"echoTest\""));
        final StandInServer.Request received = StandInServer.get().transfers("echoTest").get(0);
        assertEquals("7", received.query.get("sq"));
        assertEquals("hello", received.json().optString("payload"));
        // The transfer adds a device_id that the test did not set.
        assertFalse(received.json().optString("device_id").isEmpty());
    }

    @Test
    public void integrationCheckAsksModulesAndReportsEveryDiagnostic() {
        AppRun.start();
        // Diagnostic info is kept per class, so two lookups return the same object.
        assertSame(MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class), MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class));
        EVENTS.clear();
        MRGServiceImpl.getInstance().loadModule("Recording", RecordingModule.class.getName());
        final AtomicReference<String> report = new AtomicReference<>();
        // The check passes through the loaded modules' interceptors and result handlers, and its
        // report text includes the core status line.
        MRGSIntegrationCheck.checkIntegration(report::set);
        AppRun.waitFor(() -> report.get() != null);
        assertTrue(EVENTS.contains("integration 1"));
        assertTrue(report.get(), report.get().contains("MRGService: started, app id: " + AppRun.APP_ID));
    }
}
