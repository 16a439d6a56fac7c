/*
 * Records the choice as the allow_personalized_ads user property on the FirebaseAnalytics instance
 * for the activity. Allowing sharing also turns analytics collection on. Preventing it only sets
 * the property to false and leaves collection as it was.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.google.firebase.analytics.FirebaseAnalytics";

    FirebaseAnalyticsPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            FirebaseAnalytics.getInstance(activity)
                    .setUserProperty("allow_personalized_ads", String.valueOf(true));

            // A second getInstance call for the same activity. If setUserProperty throws,
            // collection is never enabled.
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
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
            FirebaseAnalytics.getInstance(activity)
                    .setUserProperty("allow_personalized_ads", String.valueOf(false));
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
