/*
 * Singleton that reports the screen size in pixels from the app context's display metrics, and the
 * language and country of the default locale. Both sizes are 0 while the service has no context.
 * The locale values follow the default locale at the time of each call, and the country may be an
 * empty string.
 */
package games.my.mrgs;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The device the app runs on.
 */
public final class MRGSDevice {
    private static final MRGSDevice INSTANCE = new MRGSDevice();

    private MRGSDevice() {
    }

    public static MRGSDevice getInstance() {
        return INSTANCE;
    }

    public int getApplicationWidth() {
        final DisplayMetrics metrics = metrics();
        return metrics != null ? metrics.widthPixels : 0;
    }

    public int getApplicationHeight() {
        final DisplayMetrics metrics = metrics();
        return metrics != null ? metrics.heightPixels : 0;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    private static DisplayMetrics metrics() {
        final Context context = MRGService.getAppContext();
        return context != null ? context.getResources().getDisplayMetrics() : null;
    }
}
