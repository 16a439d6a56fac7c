/*
 * Stores one rewarded ad as JSON text under a single key in the module's own preferences file;
 * each write replaces the previous ad.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last rewarded video ad across restarts, so its segment is set again at start.
 */
final class Storage {
    private static final String KEY_REWARDED_AD = "rewarded_ad";
    private final SharedPreferences preferences;

    Storage(@NonNull Context context) {
        preferences = MRGSSharedPreferences.newInstance(context, "games.my.mrgs.ironsource");
    }

    @Nullable
    MRGSAdInfo readRewardedAd() {
        final String stored = preferences.getString(KEY_REWARDED_AD, null);
        try {
            // Nothing stored gives null. Text that MRGSAdInfo can't read is logged and also gives
            // null, and the stored text is left in place.
            return stored != null ? new MRGSAdInfo(new JSONObject(stored)) : null;
        } catch (JSONException e) {
            MRGSLog.error("MRGSIronSource: can't read the stored ad: " + e);
            return null;
        }
    }

    void writeRewardedAd(@NonNull MRGSAdInfo ad) {
        try {
            // apply changes the in-memory value at once and writes to disk later; if toJson fails,
            // the earlier ad stays stored.
            preferences.edit().putString(KEY_REWARDED_AD, ad.toJson().toString()).apply();
        } catch (JSONException e) {
            MRGSLog.error("MRGSIronSource: can't store the ad: " + e);
        }
    }
}
