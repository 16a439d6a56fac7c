/*
 * Hands the data-sharing choice to the Tappx privacy manager for the held activity as "1YN-" on
 * allow or "1YY-" on prevent, logging true or false.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.tappx.sdk.android.Tappx;

public class TappxPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.tappx.sdk.android.Tappx";

    TappxPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // Any Throwable, including a Tappx class missing at run time, goes to logFailedCall
            // and does not reach the mediator loop.
            Tappx
                    .getPrivacyManager(activity)
                    .setUSPrivacy("1YN-");
            logSuccessCall(true);
        }
        catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Tappx
                    .getPrivacyManager(activity)
                    .setUSPrivacy("1YY-");
            logSuccessCall(false);
        }
        catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
