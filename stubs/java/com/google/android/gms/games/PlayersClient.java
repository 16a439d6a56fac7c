// Stand-in for Google Play Games services (not served here): the signed-in player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        final Player player = PlayGames.signedIn;
        return player != null ? Tasks.forResult(player) : Tasks.forException(new IllegalStateException("Not signed in"));
    }
}
