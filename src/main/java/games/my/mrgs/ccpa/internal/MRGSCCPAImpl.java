/*
 * Stores the user's CCPA sharing preference and whether the user falls under CCPA, and pushes the
 * preference to third-party SDKs through a PrivacyMediator. MRGSCCPAState holds the persisted
 * values, and the constructor and reset each apply them to the mediator once.
 * setCCPAUserPreference only stores the value. fetchCountryIfNeeded asks the GDPR module for
 * compliance info on every call until a non-null answer arrives.
 */
package games.my.mrgs.ccpa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;

public class MRGSCCPAImpl extends MRGSCCPA {

    private final MRGSCCPAState mState;

    private final PrivacyMediator mMediator;

    /**
     * Volatile so that a write made in the compliance callback is visible to later
     * fetchCountryIfNeeded calls.
     */
    private volatile boolean isComplianceChecked = false;

    public MRGSCCPAImpl(Activity activity) {
        this.mState = new MRGSCCPAState(activity);
        this.mMediator = new PrivacyMediator(activity);
        updateMediator(activity);
    }

    private void onComplianceChanged(@Nullable ComplianceInfo info) {
        // A null result leaves isComplianceChecked false, so the next fetchCountryIfNeeded call
        // asks again.
        if (null == info) {
            return;
        }
        isComplianceChecked = true;
        Log.d("MRGSGDPR", "isUnderCCPA: " + info.isUnderCCPA());
        mState.setUnderCCPA(info.isUnderCCPA());
    }

    /**
     * Opting out always disables sharing and records that it did so. Sharing is re-enabled only
     * when an earlier opt-out was recorded, so a user who never opted out causes no SDK calls.
     */
    private void updateMediator(Context context) {
        if (getCCPAUserPreference() == USER_PREFERENCE_NOT_SHARING) {
            Log.d("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            mState.setDisabledExternalSDKs(true);
            mMediator.preventShareData(context);
        } else if (mState.hasDisabledExternalSDKs()) {
            Log.d("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            mState.setDisabledExternalSDKs(false);
            mMediator.allowShareData(context);
        }
    }

    /**
     * Casts the MRGSGDPR instance to GDPR, so this relies on that singleton being a GDPR
     * implementation.
     */
    public void fetchCountryIfNeeded(@NonNull Context context, String gameId) {
        if (!isComplianceChecked) {
            ((GDPR) MRGSGDPR.getInstance())
                    .checkCompliance(context, gameId, this::onComplianceChanged);
        } else {
            Log.d("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    @CCPAPreference
    @Override
    public int getCCPAUserPreference() {
        return mState.getCCPAPreference();
    }

    @Override
    public boolean isUnderCCPA() {
        return mState.isUnderCCPA();
    }

    /**
     * Clearing returns the preference to its default of sharing and also clears the disabled flag,
     * so the following updateMediator takes neither branch and makes no SDK calls.
     */
    public void reset(@NonNull Context context) {
        mState.clear();
        updateMediator(context);
    }

    @Override
    public void setCCPAUserPreference(@CCPAPreference int users) {
        // Only persists the value. SDKs are updated only through updateMediator, which this method
        // does not call.
        mState.setCCPAPreference(users);
    }
}
