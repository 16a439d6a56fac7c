/*
 * Adapts a Play Games Achievement to the SDK's achievement interface, mostly by delegating to it.
 * Step counts read as zero for achievements that are not incremental. The completion value is
 * derived from the steps or from the unlock state.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;

final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {
    private final Achievement achievement;

    GoogleGamesAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    /**
     * Returns a fraction, not a percentage. A non-incremental achievement gives 1 when unlocked
     * and 0 otherwise. An incremental one with zero total steps gives -1, which avoids dividing by
     * zero. For example, 3 of 10 steps gives 0.3.
     */
    @Override
    public double getCompletionPercent() {
        if (!isIncremental()) {
            // state 0 means unlocked
            return getState() == 0 ? 1 : 0;
        }
        if (getTotalSteps() == 0) {
            return -1;
        }
        return (double) getCurrentSteps() / getTotalSteps();
    }

    @Override
    public int getCurrentSteps() {
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @Override
    public String getName() {
        return achievement.getName();
    }

    @Override
    public String getSocialId() {
        // Fixed id, the same string GooglePlayGamesFake.getSocialId returns.
        return "google_play_games";
    }

    @Override
    public int getState() {
        return achievement.getState();
    }

    @Override
    public int getTotalSteps() {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    @Override
    public boolean isIncremental() {
        // type 1 means incremental
        return achievement.getType() == 1;
    }
}
