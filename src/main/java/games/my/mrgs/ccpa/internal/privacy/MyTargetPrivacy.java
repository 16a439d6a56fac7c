/*
 * Sets CCPA user consent through MyTargetPrivacy.setCcpaUserConsent: true to allow sharing and
 * false to prevent it. The SDK class is fully qualified because this adapter has the same simple
 * name.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

class MyTargetPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.my.target.common.MyTargetPrivacy";

    MyTargetPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // Errors are caught and logged as a failed enable, not thrown.
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(true);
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
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(false);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
