/*
 * Asynchronous achievement operations for one network. Each operation has one overload taking the
 * achievement object and another taking its id, and results arrive through the nested callbacks.
 * The single-achievement callback carries the id on both success and error, so a caller running
 * several operations at once can tell the results apart. The achievement type exposes a state code
 * together with current and total steps.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * A network's achievements.
 */
public interface MRGSAchievements {
    void getList(boolean forceReload, MRGSAchievementListCallback callback);

    void increment(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback);

    void increment(String achievementId, int numSteps, MRGSAchievementCallback callback);

    void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void reveal(String achievementId, MRGSAchievementCallback callback);

    void setSteps(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback);

    void setSteps(String achievementId, int numSteps, MRGSAchievementCallback callback);

    void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void unlock(String achievementId, MRGSAchievementCallback callback);

    void showAll(MRGSShowAchievementsCallback callback);

    interface MRGSAchievement {
        String getAchievementId();

        String getName();

        String getDescription();

        String getSocialId();

        int getState();

        boolean isIncremental();

        int getCurrentSteps();

        int getTotalSteps();

        /**
         * A fraction from 0 to 1; -1 when the achievement has no steps.
         */
        double getCompletionPercent();
    }

    interface MRGSAchievementListCallback {
        void onSuccess(List<MRGSAchievement> achievements);

        void onError(MRGSError error);
    }

    interface MRGSAchievementCallback {
        void onSuccess(String achievementId);

        void onError(String achievementId, MRGSError error);
    }

    interface MRGSShowAchievementsCallback {
        void onSuccess();

        void onError(MRGSError error);
    }
}
