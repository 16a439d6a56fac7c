// Stand-in for Google Play Games services (not served here). Its sign-in UI is Google's service,
// not rebuilt: nobody is signed in until a test's own call signs a player in (PlayGames).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn != null));
    }

    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    /** A one-time code the game's server exchanges for the player's tokens. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        // Ignores forceRefreshToken and builds the code locally; a real code is issued by Google's
        // servers.
        final Player player = PlayGames.signedIn;
        return player != null ? Tasks.forResult(serverClientId + "/" + player.getPlayerId() + "/" + UUID.randomUUID())
                : Tasks.forException(new IllegalStateException("Not signed in"));
    }
}
