package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import games.my.mrgs.MRGS;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;

import java.util.ArrayList;

/**
 * Shared helpers for the sign-in modules: an expiry test against the MRGS clock, and flattening a
 * user or a token into a Bundle with fixed keys.
 */
public final class AuthUtils {
    /**
     * A token this close to its end (seconds) is refreshed before it is handed out.
     */
    static final long EXPIRY_MARGIN = 5 * 60;

    private AuthUtils() {
    }

    public static boolean isAlmostExpired(MRGSAccessToken token) {
        // Both values are in Unix seconds. A token expiring at 1000 checked at 800 leaves 200 <
        // 300, so the result is true; an already expired token gives a negative difference, which
        // is also true.
        return token.getExpirationDate() - MRGS.timeUnix() < EXPIRY_MARGIN;
    }

    public static Bundle toBundle(String socialName, MRGSUser user) {
        final Bundle bundle = new Bundle();
        bundle.putString("social_id", socialName);
        // A null user gives a bundle that holds only social_id.
        if (user != null) {
            bundle.putString("user_id", user.getUserId());
            bundle.putString("display_name", user.getDisplayName());
            bundle.putString("first_name", user.getFirstName());
            bundle.putString("last_name", user.getLastName());
            bundle.putString("nick_name", user.getNickName());
            bundle.putString("birth_date", user.getBirthDate());
            bundle.putString("gender", user.getGender());
            bundle.putString("avatar_url", user.getAvatarUrl());
        }
        return bundle;
    }

    public static Bundle toBundle(MRGSAccessToken token) {
        final Bundle bundle = new Bundle();
        // A null token gives an empty bundle; the granted scopes are copied into an ArrayList
        // because Bundle stores string lists only as ArrayList.
        if (token != null) {
            bundle.putString("access_token", token.getAccessToken());
            bundle.putLong("expiration_date", token.getExpirationDate());
            bundle.putStringArrayList("granted_scopes", new ArrayList<>(token.getGrantedScopes()));
        }
        return bundle;
    }
}
