/*
 * getDeviceIdBlocking picks the device id once per process: the OpenUDID other apps agree on
 * through MRGSOpenUdidClient, otherwise this app's own from OpenUDIDStorage, and keeps it. The
 * other ids are read fresh on each call. Two come from libraries through reflection and give null
 * when the library is absent; ANDROID_ID comes from system settings. Each has* method is true only
 * for a non-empty value.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.provider.Settings;
import android.webkit.WebSettings;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.MRGSOpenUdidClient;
import games.my.mrgs.internal.identifier.OpenUDIDStorage;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The device's identifiers.
 */
public final class DeviceUtils {
    /**
     * Volatile so a value cached by one thread is seen by others; it stays null until an id is
     * found.
     */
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
                    // Any exception from the client falls back to this app's own id instead of
                    // failing the call.
                    shared = MRGSOpenUdidClient.getClient(context).getOpenUDIDBlocking();
                } catch (Exception e) {
                    MRGSLog.d("DeviceUtils: no OpenUDID from other apps: " + e);
                }
            }
            // An empty shared id counts as none. If the app context is missing, the own id is null
            // too, nothing is cached, and the next call tries again.
            deviceId = MRGSStringUtils.isNotEmpty(shared) ? shared : new OpenUDIDStorage().getOpenUDID();
        }
        return deviceId;
    }

    /**
     * The advertising id of Google Play services, when they are in the app and give one; may
     * block, so never on the UI thread.
     */
    public static boolean hasAdvertisingId() {
        return MRGSStringUtils.isNotEmpty(getAdvertisingId());
    }

    public static String getAdvertisingId() {
        try {
            final Object info = MRGSReflection.invokeStaticMethodWithResult(
                    "com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo",
                    new Class<?>[] {Context.class}, MRGService.getAppContext());
            return (String) MRGSReflection.invokeDynamicMethod(info, "getId");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The id the device gives this publisher's apps (ANDROID_ID, one per signing key).
     */
    public static boolean hasVendorId() {
        return MRGSStringUtils.isNotEmpty(getVendorId());
    }

    public static String getVendorId() {
        final Context context = MRGService.getAppContext();
        // Null without an app context.
        return context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
    }

    /**
     * The AppsFlyer id, when AppsFlyer is in the app.
     */
    public static boolean hasAppsFlyerId() {
        return MRGSStringUtils.isNotEmpty(getAppsFlyerId());
    }

    public static String getAppsFlyerId() {
        try {
            final Object appsFlyer = MRGSReflection.invokeStaticMethodWithResult("com.appsflyer.AppsFlyerLib", "getInstance");
            return (String) MRGSReflection.invokeDynamicMethod(appsFlyer, "getAppsFlyerUID",
                    new Class<?>[] {Context.class}, MRGService.getAppContext());
        } catch (Throwable e) {
            return null;
        }
    }

    /** The user agent of the device's web view, which the ad reports carry. */
    public static Optional<String> getUserAgent(Context context) {
        try {
            return Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
        } catch (RuntimeException e) {
            // When the web view's user agent can't be read, the JVM's http.agent property is used
            // instead, and it may itself be null.
            return Optional.ofNullable(System.getProperty("http.agent"));
        }
    }
}
