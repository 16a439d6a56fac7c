/*
 * An abstract API whose getInstance lazily creates the single GDPR implementation with
 * double-checked locking on the class; volatile makes the published instance visible across
 * threads. The methods cover setup, checking and showing the agreement, recording and reading
 * acceptance, localizations, module reset and the CCPA preference. Many older methods stay as
 * deprecated forms. Callbacks are BiConsumer pairs, or the listener interfaces declared at the
 * end.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * The GDPR agreement: whether it must be shown, showing it, and what the player accepted. Also
 * the entry to the CCPA preference.
 */
public abstract class MRGSGDPR {
    private static volatile MRGSGDPR instance;

    /**
     * The protected constructor allows only subclasses; callers get the instance through
     * getInstance.
     */
    protected MRGSGDPR() {
    }

    public static MRGSGDPR getInstance() {
        // The first check skips the lock once an instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (MRGSGDPR.class) {
                if (instance == null) {
                    instance = new GDPR();
                }
            }
        }
        return instance;
    }

    public abstract void setup(Context context, String projectId, String projectSecret);

    /**
     * The callback receives a show reason and the agreement as one pair.
     */
    public abstract void shouldShowAgreement(Activity activity, BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement> callback);

    public abstract void showAgreement(Activity activity);

    public abstract void showAgreement(Activity activity, MRGSGDPRShowParams params);

    /**
     * These callback forms pair a show result with an error, matching OnShowListener's two
     * methods.
     */
    public abstract void showAgreement(Activity activity, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    public abstract void showAgreement(Activity activity, MRGSGDPRShowParams params, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    public abstract void onAgreementAccepted(Context context, boolean withAdvertising);

    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(Context context);

    public abstract List<MRGSGDPRLocalization> getLocalizations(Context context);

    public abstract void onlyEU(boolean value);

    public abstract void openLinkInWebView(Context context, String title, String url);

    public abstract void resetModule(Context context);

    public abstract void setOnShowListener(OnShowListener listener);

    public abstract int getCurrentCCPAUserPreference(Activity activity);

    public abstract void setUserChangedCCPAPreferences(Activity activity, int preference);

    public abstract boolean shouldShowCCPAButton(Activity activity);

    /**
     * The deprecated forms below pass the project or app id on each call, where the newer API
     * takes projectId once in setup.
     */
    @Deprecated
    public abstract void checkIfUserGetsUnderGDPR(Activity activity, String projectId, MRGSGDPRAsyncStatus callback);

    @Deprecated
    public abstract void shouldShowGDPR(Activity activity, String appId, boolean isEUOnly, MRGSGDPRAsyncStatus callback);

    @Deprecated
    public abstract void showAgreementAtActivity(Activity activity, String appId, String filePath);

    @Deprecated
    public abstract void showDefaultAgreementAtActivity(Activity activity, String appId);

    @Deprecated
    public abstract void setUserHasAcceptedAgreement(Context context, boolean advertising, boolean fromDialog, String appId);

    @Deprecated
    public abstract void enableAutomaticCOPPAFlow(String appId, String appSecret);

    @Deprecated
    public abstract int getAgreedVersion(Context context);

    @Deprecated
    public abstract int getAgreementTime(Context context);

    @Deprecated
    public abstract List<String> getSupportedLocalizations(Context context);

    @Deprecated
    public abstract void setBackgroundColor(float red, float green, float blue);

    @Deprecated
    public abstract void setBackgroundColor(float red, float green, float blue, float alpha);

    @Deprecated
    public abstract void setBackgroundColor(int red, int green, int blue);

    @Deprecated
    public abstract void setDelegate(MRGSGDPRDelegate delegate);

    @Deprecated
    public abstract void setLocalizationLanguage(String language);

    @Deprecated
    public abstract void setPublisherUpdateFile(String fileName);

    @Deprecated
    public abstract void setUseWebViewForExternalLinks(boolean value);

    @Deprecated
    public abstract void withAdvertising(boolean value);

    /**
     * Set through setOnShowListener; receives either the accepted result or an error.
     */
    public interface OnShowListener {
        void onAgreementAccepted(MRGSGDRPShowResult result);

        void onAgreementError(MRGSError error);
    }

    /**
     * The older form of {@link OnShowListener}.
     */
    @Deprecated
    public interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement();
    }

    /**
     * Answers with one boolean; it is the callback type of the deprecated checkIfUserGetsUnderGDPR
     * and shouldShowGDPR.
     */
    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean status);
    }
}
