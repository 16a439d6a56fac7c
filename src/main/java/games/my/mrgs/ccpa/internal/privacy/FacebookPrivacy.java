/*
 * Allowing sharing clears the FacebookSdk data processing options with an empty array. Preventing
 * it passes the LDU option and the two numeric arguments unchanged. Each call sits in a try/catch,
 * so an absent or failing SDK only produces a log line.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.facebook.FacebookSdk;

class FacebookPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.facebook.FacebookSdk";

    FacebookPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            FacebookSdk.setDataProcessingOptions(new String[]{});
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
            FacebookSdk.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
