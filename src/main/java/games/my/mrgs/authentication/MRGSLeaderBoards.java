/*
 * Leaderboard access for one network. The score query is asynchronous and answers through its
 * nested callback with one score or an error.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

/**
 * A network's leaderboards.
 */
public interface MRGSLeaderBoards {
    /**
     * The current player's all-time score on the leaderboard.
     */
    void getPlayerScore(String leaderboardId, MRGSScoreCallback callback);

    interface MRGSScoreCallback {
        void onSuccess(MRGSScore score);

        void onError(MRGSError error);
    }
}
