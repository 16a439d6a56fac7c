// Stand-in for Google Play Games services (not served here): the player's scores per leaderboard.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderboardsClient {
    private final Map<String, LeaderboardScore> scores = new ConcurrentHashMap<>();

    /** The player's score on a leaderboard, as the game's server put it. */
    public void putScore(String leaderboardId, LeaderboardScore score) {
        scores.put(leaderboardId, score);
    }

    /** Null data when the player has no score there. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        // Ignores span and collection; Play Games answers per time span and collection.
        return Tasks.forResult(new AnnotatedData<>(scores.get(leaderboardId)));
    }
}
