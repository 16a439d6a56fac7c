// Stand-in for Google Play Games services (not served here): a score on a leaderboard.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
    private final long rank;
    private final long rawScore;

    public LeaderboardScore(long rank, long rawScore) {
        this.rank = rank;
        this.rawScore = rawScore;
    }

    public long getRank() {
        return rank;
    }

    public String getDisplayRank() {
        return "#" + rank;
    }

    public long getRawScore() {
        return rawScore;
    }

    public String getDisplayScore() {
        // Always a US-grouped number; Play Games follows the leaderboard's own score format.
        return String.format(java.util.Locale.US, "%,d", rawScore);
    }
}
