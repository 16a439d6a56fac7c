/*
 * Sets CCPA data-use consent for the Chartboost SDK entirely through reflection, with no
 * compile-time reference to that SDK. It loads the CCPA_CONSENT enum by name, picks OPT_IN_SALE or
 * OPT_OUT_SALE, and wraps it in a CCPA object. It then passes that object to the static
 * Chartboost.addDataUseConsent(Context, DataUseConsent). A missing class or method at any step is
 * caught and logged as a failed call.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

class ChartboostPrivacyV8 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";

    /**
     * A nested enum, hence the $ separator that Class.forName needs for a member class.
     */
    private static final String CONSENT_ENUM = "com.chartboost.sdk.Privacy.model.CCPA$CCPA_CONSENT";
    private static final String CCPA_CLASS = "com.chartboost.sdk.Privacy.model.CCPA";
    private static final String DATA_USE_CONSENT_CLASS = "com.chartboost.sdk.Privacy.model.DataUseConsent";

    ChartboostPrivacyV8(Activity activity) {
        super(activity);
    }

    /**
     * Builds a CCPA instance through its one-argument constructor, typed as the enum class. It
     * returns the underlying object rather than the MRGSReflection wrapper.
     */
    private Object getDataUseConsentObject(@NonNull Object enumConsentObj) throws ClassNotFoundException {
        return MRGSReflection.createInstance(CCPA_CLASS,
                new Class[]{Class.forName(CONSENT_ENUM)}, enumConsentObj).getOriginalInstance();
    }

    private Object getOptInSaleEnum() throws ClassNotFoundException {
        return Enum.valueOf((Class) Class.forName(CONSENT_ENUM), "OPT_IN_SALE");
    }

    private Object getOptOutSaleEnum() throws ClassNotFoundException {
        return Enum.valueOf((Class) Class.forName(CONSENT_ENUM), "OPT_OUT_SALE");
    }

    @Override
    public void allowShareData() {
        try {
            Class dataUseConsentClass = Class.forName(DATA_USE_CONSENT_CLASS);
            // Parameter types must match the declared signature, so DataUseConsent is given as the
            // second type while a CCPA object is passed.
            Class[] params = new Class[]{Context.class, dataUseConsentClass};
            Object consent = getDataUseConsentObject(getOptInSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", params, activity, consent);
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
            Class dataUseConsentClass = Class.forName(DATA_USE_CONSENT_CLASS);
            Class[] params = new Class[]{Context.class, dataUseConsentClass};
            Object consent = getDataUseConsentObject(getOptOutSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", params, activity, consent);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
