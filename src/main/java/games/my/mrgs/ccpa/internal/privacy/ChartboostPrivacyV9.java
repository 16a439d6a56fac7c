/*
 * Sets the same consent as the reflection-based Chartboost adapter but calls the SDK directly: a
 * CCPA object holding OPT_IN_SALE or OPT_OUT_SALE goes to Chartboost.addDataUseConsent with the
 * activity. Here the enum lives under privacy.model, not Privacy.model. Both adapters name
 * com.chartboost.sdk.Chartboost, so isLibraryExists gives the same answer for each.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;

class ChartboostPrivacyV9 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";

    ChartboostPrivacyV9(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            CCPA consent = new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE);
            Chartboost.addDataUseConsent(activity, consent);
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
            CCPA consent = new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE);
            Chartboost.addDataUseConsent(activity, consent);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
