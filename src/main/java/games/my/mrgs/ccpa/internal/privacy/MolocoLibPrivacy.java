/*
 * Builds a MolocoPrivacy.PrivacySettings from three booleans and installs it with setPrivacy. The
 * first is always true, the second is the COPPA underage flag, and the third is false when sharing
 * is allowed and true when it is prevented. Reading the COPPA flag needs the application context
 * and the MRGSCOPPA singleton, so the result depends on that module being set up.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import com.moloco.sdk.publisher.privacy.MolocoPrivacy;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaImpl;

public class MolocoLibPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.moloco.sdk.publisher.privacy.MolocoPrivacy";

    MolocoLibPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            Context context = activity.getApplicationContext();
            // Assumes MRGSCOPPA.getInstance() is a CoppaImpl. Any cast or null failure ends in
            // logFailedCall.
            boolean isCoppaEnabled = ((CoppaImpl) MRGSCOPPA.getInstance())
                    .isUnderageUser(context);
            MolocoPrivacy.setPrivacy(new MolocoPrivacy
                    .PrivacySettings(true, isCoppaEnabled, false));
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
            Context context = activity.getApplicationContext();
            // The underage flag is read again on each call, so a change in COPPA state takes
            // effect the next time either method runs.
            boolean isCoppaEnabled = ((CoppaImpl) MRGSCOPPA.getInstance())
                    .isUnderageUser(context);
            MolocoPrivacy.setPrivacy(new MolocoPrivacy
                    .PrivacySettings(true, isCoppaEnabled, true));
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
