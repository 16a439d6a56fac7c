/*
 * Loads the current player's all-time public score on one leaderboard. It first asks the sign-in
 * implementation for the current user and passes any error from that straight on. It then needs
 * the current activity for the Play Games client, and finally wraps the score, with that player
 * and the social id, in a GoogleGamesScore.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Play Games leaderboards: the signed-in player's scores.
 */
final class GooglePlayGamesLeaderBoards implements MRGSLeaderBoards {
    /**
     * Same values as the Play Games LeaderboardVariant constants for the all-time span and the
     * public collection, which loadCurrentPlayerLeaderboardScore expects.
     */
    private static final int TIME_SPAN_ALL_TIME = 2;
    private static final int COLLECTION_PUBLIC = 0;

    private final GooglePlayGamesImpl authentication;

    GooglePlayGamesLeaderBoards(GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    @Override
    public void getPlayerScore(String leaderboardId, MRGSScoreCallback callback) {
        Preconditions.checkNotNull(callback, "MRGSScoreCallback cannot be null");
        authentication.getCurrentUser(new games.my.mrgs.authentication.MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser player) {
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                // The Play Games client needs an activity; when none is current, the call stops
                // with an error before any request is made.
                if (activity == null) {
                    callback.onError(AuthErrors.activityNotAttached());
                    return;
                }
                PlayGames.getLeaderboardsClient(activity)
                        .loadCurrentPlayerLeaderboardScore(leaderboardId, TIME_SPAN_ALL_TIME, COLLECTION_PUBLIC)
                        .addOnCompleteListener(task -> {
                            // A failed task and a player with no score both give null here, so
                            // both end in the same "No score" error and the task's exception is
                            // not passed on.
                            final LeaderboardScore score = task.isSuccessful() ? task.getResult().get() : null;
                            if (score == null) {
                                callback.onError(AuthErrors.apiError("No score on leaderboard " + leaderboardId));
                                return;
                            }
                            callback.onSuccess(new GoogleGamesScore(leaderboardId, score, player, authentication.getSocialId()));
                        });
            }

            @Override
            public void onError(games.my.mrgs.MRGSError error) {
                callback.onError(error);
            }
        });
    }
}
