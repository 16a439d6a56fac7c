/*
 * Keeps the Play Games player id and the sign-in flag in private SharedPreferences so they survive
 * restarts. Reads return null and false before the first write. Writes use apply, which updates
 * memory at once and saves to disk in the background.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last signed-in player id and the last known sign-in state.
 */
final class GooglePlayGamesStorage {
    private final SharedPreferences prefs;

    GooglePlayGamesStorage(Context context) {
        prefs = context.getSharedPreferences("mrgs_google_play_games", Context.MODE_PRIVATE);
    }

    String getUserId() {
        return prefs.getString("user_id", null);
    }

    void setUserId(String userId) {
        prefs.edit().putString("user_id", userId).apply();
    }

    boolean getLastLoggedIn() {
        return prefs.getBoolean("logged_in", false);
    }

    void setLoggedIn(boolean loggedIn) {
        prefs.edit().putBoolean("logged_in", loggedIn).apply();
    }
}
