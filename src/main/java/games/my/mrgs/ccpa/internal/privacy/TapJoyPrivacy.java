/*
 * Passes the data-sharing choice to Tapjoy's privacy policy as a fixed string, "1YN-" on allow and
 * "1YY-" on prevent, and logs the outcome.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.tapjoy.Tapjoy;

class TapJoyPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.tapjoy.Tapjoy";

    TapJoyPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // Catching Throwable also covers NoClassDefFoundError when the Tapjoy classes are
            // absent at run time.
            Tapjoy.getPrivacyPolicy().setUSPrivacy("1YN-");
            logSuccessCall(true);
        }
        catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Tapjoy.getPrivacyPolicy().setUSPrivacy("1YY-");
            logSuccessCall(false);
        }
        catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
