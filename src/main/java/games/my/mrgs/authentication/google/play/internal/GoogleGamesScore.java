/*
 * Wraps a Play Games LeaderboardScore for the SDK's score interface. Rank and score values pass
 * straight through from the wrapped score. The leaderboard id, player and social id come from the
 * constructor, because the score object is not asked for them.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

final class GoogleGamesScore implements MRGSScore {

    private final String leaderBoardId;
    private final LeaderboardScore score;
    private final MRGSUser player;
    private final String socialId;

    /**
     * All four values are stored as given with no checks. The getters that delegate to score need
     * it to be non-null.
     */
    GoogleGamesScore(String leaderBoardId, LeaderboardScore score, MRGSUser player, String socialId) {
        this.leaderBoardId = leaderBoardId;
        this.score = score;
        this.player = player;
        this.socialId = socialId;
    }

    @Override
    public String getDisplayRank() {
        return score.getDisplayRank();
    }

    @Override
    public String getDisplayScore() {
        return score.getDisplayScore();
    }

    @Override
    public String getLeaderboardId() {
        return leaderBoardId;
    }

    @Override
    public MRGSUser getPlayer() {
        return player;
    }

    @Override
    public long getRank() {
        return score.getRank();
    }

    @Override
    public long getRawScore() {
        return score.getRawScore();
    }

    @Override
    public String getSocialId() {
        return socialId;
    }
}
