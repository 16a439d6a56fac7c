/*
 * Keeps one signed-in profile across app starts. save writes the user into a Parcel,
 * Base64-encodes the bytes without line breaks and stores the string under "user". load decodes
 * that string back through AuthUser.CREATOR. Every call fetches the preferences from MRGService's
 * app context, so that context must exist before any method is used.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.optional.Optional;

import android.os.Parcel;

/**
 * The signed-in user's profile, kept across starts in the app's preferences as its parcel.
 */
final class UserStorage {
    private static final String KEY_USER = "user";
    private final String prefsName;

    private UserStorage(String prefsName) {
        this.prefsName = prefsName;
    }

    static UserStorage createMyGamesStorage(String prefix) {
        // The preferences name is the prefix plus a fixed suffix, so prefix "game" gives
        // "game.mygames_user".
        return new UserStorage(prefix + ".mygames_user");
    }

    Optional<MRGSUser> load() {
        final String stored = prefs().getString(KEY_USER, null);
        if (stored == null) {
            return Optional.empty();
        }
        try {
            // Bad Base64 or a parcel that will not read raises a RuntimeException, which is logged
            // and treated as no stored user instead of reaching the caller.
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(Base64.decode(stored, Base64.NO_WRAP), AuthUser.CREATOR));
        } catch (RuntimeException e) {
            MRGSLog.error("UserStorage couldn't read the user", e);
            return Optional.empty();
        }
    }

    void save(MRGSUser user) {
        final Parcel parcel = Parcel.obtain();
        try {
            user.writeToParcel(parcel, 0);
            // apply writes to disk in the background; the bytes are taken from the parcel here,
            // before the finally block recycles it.
            prefs().edit().putString(KEY_USER, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply();
        } finally {
            // Recycling runs even when writeToParcel throws, so the parcel always goes back to the
            // pool.
            parcel.recycle();
        }
    }

    void clear() {
        prefs().edit().remove(KEY_USER).apply();
    }

    private SharedPreferences prefs() {
        return MRGService.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
