/*
 * Starts the app against a backend that holds no config for it. After three minutes of virtual
 * main-looper time, exactly one self-diagnostic trackEvent must report the missed application-run
 * milestone.
 */
package games.my.mrgs.internal.diagnostics;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelfDiagnosticsTest {

    @Test
    public void aMissedMilestoneIsTrackedOnce() throws Exception {
        // the backend holds no config for this app, so the application-run milestone is missed
        AppRun.start();
        // Advances the Robolectric clock, so checks posted to the main looper with a delay fire
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AppRun.waitFor(() -> !StandInServer.get().transfers("trackEvent").isEmpty());

        final List<StandInServer.Request> events = StandInServer.get().transfers("trackEvent");
        // A second event for the same milestone would fail this count.
        assertEquals(1, events.size());
        final JSONObject event = events.get(0).json();
        assertEquals("mrgs_sdk_self_diagnostic", event.getString("name"));
        assertEquals("application_run", event.getJSONObject("params").getString("customString2"));
    }
}
