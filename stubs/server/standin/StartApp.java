/*
 * Starts StartActivity under Robolectric after seeding StandInServer, waits for remote config, and
 * prints MRGService state.
 */
package standin;

import com.my.sjustice.StartActivity;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: runs the launcher activity under Robolectric (the Android host here) with
 * the stand-in server up, and prints what started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final StandInServer server = StandInServer.get();
        server.putConfig("207341", "{\"newBilling\":true,\"integrations\":{}}");
        PlayStore.install();

        final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // At most 100 passes of 100 ms; idling the main looper lets posted callbacks run.
        for (int i = 0; i < 100 && MRGSRemoteConfig.getInstance().getLatestConfig() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        System.out.println("== Space Justice started ==");
        System.out.println("activity: " + activity.getClass().getName() + ", package " + activity.getPackageName());
        System.out.println("MRGService initialized: " + service.isInitialized() + ", app id " + service.getParams().getAppId());
        System.out.println("current activity: " + service.getCurrentActivity() + ", app active: " + service.isAppActive());
        for (MRGSModule module : service.getModules(MRGSModule.class)) {
            System.out.println("module: " + module.getName() + " " + module.getVersionString());
        }
        System.out.println("remote config: " + (MRGSRemoteConfig.getInstance().getLatestConfig() != null ? "received" : "none"));
        System.out.println("backend requests: " + server.requests().size());
    }
}
