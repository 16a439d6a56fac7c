/*
 * Sends the choice to IronSource as the do_not_sell metadata key with a string value: false when
 * sharing is allowed and true when it is prevented.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;

class IronSourcePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.ironsource.mediationsdk.IronSource";

    /**
     * Values come from String.valueOf, so they are exactly the lowercase words true and false.
     */
    private static final String DO_NOT_SELL = "do_not_sell";

    IronSourcePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            IronSource.setMetaData(DO_NOT_SELL, String.valueOf(false));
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
            IronSource.setMetaData(DO_NOT_SELL, String.valueOf(true));
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
