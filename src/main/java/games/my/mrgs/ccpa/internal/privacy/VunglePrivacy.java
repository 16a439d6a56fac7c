/*
 * Reports the CCPA choice to Vungle through its static updateCCPAStatus, with OPTED_IN on allow
 * and OPTED_OUT on prevent, logging true or false.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.vungle.warren.Vungle;

class VunglePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.vungle.warren.Vungle";

    VunglePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // Needs no Activity. A Throwable, such as a missing Vungle class at run time, is
            // logged instead of reaching the mediator.
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
            logSuccessCall(true);
        }
        catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
            logSuccessCall(false);
        }
        catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
