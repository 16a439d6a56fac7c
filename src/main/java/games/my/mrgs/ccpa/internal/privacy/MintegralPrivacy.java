/*
 * Gets the SDK object from MIntegralSDKFactory and sets its do-not-track status: false to allow
 * sharing and true to prevent it.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;

class MintegralPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.mintegral.msdk.MIntegralSDK";

    MintegralPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // The cast can throw ClassCastException, which, like any other error, ends in
            // logFailedCall.
            MIntegralSDK sdk = (MIntegralSDK) MIntegralSDKFactory.getMIntegralSDK();
            sdk.setDoNotTrackStatus(false);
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
            MIntegralSDK sdk = (MIntegralSDK) MIntegralSDKFactory.getMIntegralSDK();
            sdk.setDoNotTrackStatus(true);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
