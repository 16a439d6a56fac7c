package games.my.mrgs.internal.utils;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.MRGSOpenUdidClient;
import games.my.mrgs.internal.identifier.OpenUDIDStorage;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The device's identifiers.
 */
public final class DeviceUtils {
    private static volatile String deviceId;

    private DeviceUtils() {
    }

    /**
     * The OpenUDID most of the publisher's other apps report, else this app's own; may block for
     * as long as those apps take to answer, so never on the UI thread.
     */
    public static String getDeviceIdBlocking() {
        if (deviceId == null) {
            String shared = null;
            final Context context = MRGService.getAppContext();
            if (context != null) {
                try {
                    shared = MRGSOpenUdidClient.getClient(context).getOpeUDIDIBlocking();
                } catch (Exception e) {
                    MRGSLog.d("DeviceUtils: no OpenUDID from other apps: " + e);
                }
            }
            deviceId = MRGSStringUtils.isNotEmpty(shared) ? shared : new OpenUDIDStorage().getOpenUDID();
        }
        return deviceId;
    }
}
