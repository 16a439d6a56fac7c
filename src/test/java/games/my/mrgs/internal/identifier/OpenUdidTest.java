/*
 * Tests the OpenUDID exchange in both directions. The first test binds the service directly and
 * sends it Messenger requests. It checks that the service replies with this app's stored
 * 40-character id and answers an unknown request code with no id. The second test registers three
 * other apps whose bound services answer with fixed ids, and checks that the device id settles on
 * the value most of them report.
 */
package games.my.mrgs.internal.identifier;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenUdidTest {
    private static final String ACTION = "games.my.mrgs.intent.action.OPEN_UDID";

    @Test
    public void theServiceAnswersAnotherAppWithThisAppsOpenUdid() throws RemoteException {
        // Clears the SDK state without launching the activity, because only the service is
        // exercised.
        AppRun.newProcess();
        final IBinder binder = Robolectric.buildService(MRGSOpenUDIDService.class).create().get().onBind(new Intent(ACTION));
        final List<Message> replies = new ArrayList<>();
        final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the delivered Message after
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
        // Sends two id requests and then code 5, which the service is expected to answer with the
        // same what but no udid.
        for (int what : new int[] {MRGSOpenUdidClient.WHAT_OPEN_UDID, MRGSOpenUdidClient.WHAT_OPEN_UDID, 5}) {
            final Message request = Message.obtain(null, what);
            request.replyTo = replyTo;
            new Messenger(binder).send(request);
        }
        // Replies are posted to the main looper, so they arrive only once it runs.
        ShadowLooper.idleMainLooper();

        final String own = new OpenUDIDStorage().getOpenUDID();
        assertNotNull(own);
        assertEquals(40, own.length());
        assertEquals(own, replies.get(0).getData().getString("udid"));
        assertEquals(own, replies.get(1).getData().getString("udid"));
        assertEquals(5, replies.get(2).what);
        assertNull(replies.get(2).getData().getString("udid"));
    }

    @Test
    public void theDeviceIdIsTheOpenUdidMostOtherAppsReport() throws Exception {
        // the other apps are on the device before this one starts and first asks for the device id
        final Application app = RuntimeEnvironment.getApplication();
        // The permission named after this package is granted before any other app is found.
        shadowOf(app).grantPermissions(app.getPackageName() + ".permission.OPEN_UDID");
        // Two of the three apps report the same id, so that id wins two votes to one.
        otherApp(app, "com.example.first", "shared-udid");
        otherApp(app, "com.example.second", "lonely-udid");
        otherApp(app, "com.example.third", "shared-udid");
        AppRun.start();

        // The blocking call runs on its own thread, because the replies it waits for need the main
        // looper, which waitFor keeps idling.
        final FutureTask<String> deviceId = new FutureTask<>(DeviceUtils::getDeviceIdBlocking);
        new Thread(deviceId).start();
        AppRun.waitFor(deviceId::isDone);
        assertEquals("shared-udid", deviceId.get());
        assertEquals(MRGService.getAppContext(), app);
    }

    /**
     * Registers packageName as resolving the OpenUDID action, and wires its component to a
     * Messenger that answers each request with this udid under the same what.
     */
    private static void otherApp(Application app, String packageName, String udid) {
        final ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = packageName;
        info.serviceInfo.name = "games.my.mrgs.internal.identifier.MRGSOpenUDIDService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), info);
        final ComponentName component = new ComponentName(packageName, info.serviceInfo.name);
        final Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                final Message reply = Message.obtain(null, msg.what);
                final Bundle data = new Bundle();
                data.putString("udid", udid);
                reply.setData(data);
                try {
                    // Replies through the messenger the incoming request carries, as the first
                    // test's requests expect.
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Binding this component then hands back this handler's binder instead of starting a
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, service.getBinder());
    }
}
