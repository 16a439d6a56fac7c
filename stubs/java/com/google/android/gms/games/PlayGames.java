// Stand-in for Google Play Games services (not served here). It keeps the signed-in player, the
// game's achievements and the player's leaderboard scores that a test gives it.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    static volatile Player signedIn;
    private static final AchievementsClient ACHIEVEMENTS = new AchievementsClient();
    private static final LeaderboardsClient LEADERBOARDS = new LeaderboardsClient();

    private PlayGames() {
    }

    /** The player signs in through Google's sign-in UI (null: signs out). */
    public static void signIn(Player player) {
        signedIn = player;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return ACHIEVEMENTS;
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return LEADERBOARDS;
    }
}
