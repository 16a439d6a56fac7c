/*
 * One leaderboard entry, with a numeric rank and score alongside their display forms.
 */
package games.my.mrgs.authentication;

/**
 * A player's score on a leaderboard.
 */
public interface MRGSScore {
    String getLeaderboardId();

    MRGSUser getPlayer();

    String getSocialId();

    long getRank();

    String getDisplayRank();

    long getRawScore();

    String getDisplayScore();
}
