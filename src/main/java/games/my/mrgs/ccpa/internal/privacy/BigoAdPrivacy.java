/*
 * Forwards the choice to BigoAdSdk.setUserConsent for both the GDPR and the CCPA option. Allowing
 * sharing grants both; preventing it still grants GDPR consent and withdraws only CCPA consent.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;

public class BigoAdPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "sg.bigo.ads.BigoAdSdk";

    BigoAdPrivacy(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void allowShareData() {
        try {
            // These are two separate calls: if the first throws, the CCPA consent is never set and
            // the failure is logged.
            BigoAdSdk.setUserConsent(activity, ConsentOptions.GDPR, true);
            BigoAdSdk.setUserConsent(activity, ConsentOptions.CCPA, true);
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
            BigoAdSdk.setUserConsent(activity, ConsentOptions.GDPR, true);
            BigoAdSdk.setUserConsent(activity, ConsentOptions.CCPA, false);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
