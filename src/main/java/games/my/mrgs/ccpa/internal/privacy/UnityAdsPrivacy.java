/*
 * Sets the Unity Ads metadata key "privacy.consent" to true on allow and false on prevent,
 * building a new MetaData for the activity on each call and logging the outcome.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.unity3d.ads.metadata.MetaData;

class UnityAdsPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.unity3d.ads.metadata.MetaData";
    private static final String UNITY_PRIVACY_CONSENT = "privacy.consent";

    UnityAdsPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            MetaData metaData = new MetaData(activity);
            // set only stores the value in this object; commit on the next line submits it, and
            // only after it succeeds is success logged.
            metaData.set(UNITY_PRIVACY_CONSENT, true);
            metaData.commit();
            logSuccessCall(true);
        }
        catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MetaData metaData = new MetaData(activity);
            metaData.set(UNITY_PRIVACY_CONSENT, false);
            metaData.commit();
            logSuccessCall(false);
        }
        catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
