/*
 * Persists three CCPA values in the SharedPreferences file named by PREF_NAME: the sharing
 * preference, the under-CCPA flag, and whether external SDKs were disabled. Each accessor fetches
 * the preferences again through MRGSSharedPreferences, and each setter writes with apply, so the
 * disk write happens in the background.
 */
package games.my.mrgs.ccpa.internal;

import static games.my.mrgs.ccpa.MRGSCCPA.USER_PREFERENCE_NOT_SHARING;
import static games.my.mrgs.ccpa.MRGSCCPA.USER_PREFERENCE_SHARE;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.ccpa.MRGSCCPA.CCPAPreference;
import games.my.mrgs.utils.MRGSSharedPreferences;

final class MRGSCCPAState {

    private final static String PREF_NAME = "mrgsccpa";

    private static final int CCPA_USER_PREFERENCE_DEFAULT = USER_PREFERENCE_SHARE;

    private static final String CCPA_USER_PREFERENCE_KEY = "ccpa_user_preference";

    private static final boolean UNDER_CCPA_DEFAULT = false;

    private static final String UNDER_CCPA_KEY = "is_under_ccpa";

    private static final boolean HAS_DISABLE_EXTERNAL_SDK_DEFAULT = false;

    private static final String HAS_DISABLE_EXTERNAL_SDK_KEY = "has_disabled_external_sdks";

    /**
     * Held for the object's lifetime; MRGSCCPAImpl passes its Activity here.
     */
    private final Context context;

    MRGSCCPAState(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Maps any value outside 0..1 to the default; for example, 5 or -1 becomes
     * USER_PREFERENCE_SHARE.
     */
    private int correctPreference(int preference) {
        if (preference < USER_PREFERENCE_SHARE || preference > USER_PREFERENCE_NOT_SHARING) {
            preference = CCPA_USER_PREFERENCE_DEFAULT;
        }
        return preference;
    }

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, PREF_NAME);
    }

    /**
     * Removes every key, so all three getters fall back to their defaults: sharing, not under
     * CCPA, and SDKs not disabled.
     */
    void clear() {
        getPrefs().edit().clear().apply();
    }

    /**
     * Reads without correctPreference, so it relies on setCCPAPreference having range-checked
     * whatever it stored.
     */
    int getCCPAPreference() {
        return getPrefs().getInt(CCPA_USER_PREFERENCE_KEY, CCPA_USER_PREFERENCE_DEFAULT);
    }

    boolean hasDisabledExternalSDKs() {
        return getPrefs().getBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, HAS_DISABLE_EXTERNAL_SDK_DEFAULT);
    }

    boolean isUnderCCPA() {
        return getPrefs().getBoolean(UNDER_CCPA_KEY, UNDER_CCPA_DEFAULT);
    }

    void setCCPAPreference(@CCPAPreference int value) {
        value = correctPreference(value);
        getPrefs().edit().putInt(CCPA_USER_PREFERENCE_KEY, value).apply();
    }

    void setDisabledExternalSDKs(boolean value) {
        getPrefs().edit().putBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, value).apply();
    }

    void setUnderCCPA(boolean value) {
        getPrefs().edit().putBoolean(UNDER_CCPA_KEY, value).apply();
    }
}
