/*
 * Stores the Ogury data-sharing choice as a fixed string under "IABUSPrivacy_String" in the
 * activity's preferences: "1YN-" on allow and "1YY-" on prevent, with the outcome logged as true
 * or false.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

public class OguryPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.ogury.sdk.Ogury";

    OguryPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // getPreferences opens a file private to this activity, not the default preferences
            // that the mediator writes with the same key. apply saves in the background, so only
            // errors raised before it returns reach the catch.
            activity.getPreferences(Context.MODE_PRIVATE)
                    .edit()
                    .putString("IABUSPrivacy_String", "1YN-")
                    .apply();
            logSuccessCall(true);
        }
        catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            activity.getPreferences(Context.MODE_PRIVATE)
                    .edit()
                    .putString("IABUSPrivacy_String", "1YY-")
                    .apply();
            logSuccessCall(false);
        }
        catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
