/*
 * Writes the US privacy string into the activity's private preferences under IABUSPrivacy_String.
 * It stores the opt-in code to allow sharing and the opt-out code to prevent it, and checks for
 * the SDK through the AdRequest class.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class AdMobilePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.google.android.gms.ads.AdRequest";

    AdMobilePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // Mode 0 is Context.MODE_PRIVATE. Any failure is logged, not rethrown.
            activity.getPreferences(0)
                    .edit()
                    .putString("IABUSPrivacy_String", OPT_IN)
                    .apply();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void preventShareData() {
        try {
            activity.getPreferences(0)
                    .edit()
                    .putString("IABUSPrivacy_String", OPT_OUT)
                    .apply();
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
