/*
 * Prevents sharing by calling setSharingFilterForAllPartners on the AppsFlyerLib singleton.
 * allowShareData makes no call at all.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

class AppsFlyerPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.appsflyer.AppsFlyerLib";

    AppsFlyerPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        //  available only when disable sharing
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void preventShareData() {
        // Failures are logged as a failed disable and are not rethrown.
        try {
            AppsFlyerLib.getInstance().setSharingFilterForAllPartners();
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
