/*
 * Carries out achievement operations against the Play Games achievements client. The string-id
 * operations, getList and showAll first check their arguments for null. They then ask
 * GooglePlayGamesImpl asynchronously whether the user is logged in, and take MRGService's current
 * activity to obtain a client. A failure at either step goes to the callback's onError. Overloads
 * that take an achievement object pass its id to the string versions. reveal, setSteps, getList
 * and showAll wait on a Play Games task before reporting, while increment and unlock report
 * success right after issuing the request.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

final class GooglePlayGamesAchievements implements MRGSAchievements {
    /**
     * Request code sent with the achievements UI intent. This class never reads the result.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    private final GooglePlayGamesImpl authentication;

    GooglePlayGamesAchievements(GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    /**
     * A client is fetched from the given activity on each call instead of being cached, so it
     * follows whichever activity MRGService reports at that moment.
     */
    private AchievementsClient getAchievementsClient(Activity activity) {
        return PlayGames.getAchievementsClient(activity);
    }

    /**
     * Loads all achievements and wraps each one. An unsuccessful task or a null buffer is reported
     * as an API error instead of a list.
     */
    @Override
    public void getList(boolean forceReload, MRGSAchievementListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }
            // forceReload is passed unchanged to the client's load.
            getAchievementsClient(activity).load(forceReload).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                    return;
                }
                // The task result wraps the buffer, and get() unwraps it.
                AchievementBuffer achievementBuffer = task.getResult().get();
                if (achievementBuffer == null) {
                    callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                    return;
                }
                // The list is sized to the buffer count up front, with one GoogleGamesAchievement
                // wrapper per index.
                List<MRGSAchievement> achievements = new ArrayList<>(achievementBuffer.getCount());
                for (int i = 0; i < achievementBuffer.getCount(); ++i) {
                    Achievement achievement = achievementBuffer.get(i);
                    achievements.add(new GoogleGamesAchievement(achievement));
                }
                callback.onSuccess(achievements);
            });
        });
    }

    /**
     * Passes the achievement's id to the string overload. A null achievement throws here, before
     * the null checks in that overload run.
     */
    @Override
    public void increment(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback) {
        MRGSLog.function();

        increment(achievement.getAchievementId(), numSteps, callback);
    }

    @Override
    public void increment(String achievementId, int numSteps, MRGSAchievementCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null." );
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }
            // No task is awaited, so onSuccess means only that the increment request was issued.
            getAchievementsClient(activity).increment(achievementId, numSteps);
            callback.onSuccess(achievementId);
        });
    }

    @Override
    public void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();

        reveal(achievement.getAchievementId(), callback);
    }

    /**
     * Completes only after revealImmediate's task finishes, and the task's success chooses between
     * onSuccess and onError.
     */
    @Override
    public void reveal(String achievementId, MRGSAchievementCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null." );
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }
            getAchievementsClient(activity).revealImmediate(achievementId).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                } else {
                    callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                }
            });
        });
    }

    @Override
    public void setSteps(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback) {
        MRGSLog.function();

        setSteps(achievement.getAchievementId(), numSteps, callback);
    }

    /**
     * numSteps is passed to setStepsImmediate as given. Success is reported only when its task
     * succeeds.
     */
    @Override
    public void setSteps(String achievementId, int numSteps, MRGSAchievementCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null." );
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }
            getAchievementsClient(activity).setStepsImmediate(achievementId, numSteps).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                } else {
                    callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                }
            });
        });
    }

    /**
     * Fetches the achievements intent and launches it with RC_ACHIEVEMENT_UI. onSuccess fires once
     * the UI is launched, not when the user closes it. On failure the exception message is added
     * to the error text.
     */
    @Override
    public void showAll(MRGSShowAchievementsCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }
            getAchievementsClient(activity).getAchievementsIntent().addOnSuccessListener(intent -> {
                activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                callback.onSuccess();
            }).addOnFailureListener(e -> callback.onError(
                    AuthErrors.apiError("GoogleGamesAchievements showAll error: " + e.getMessage())));
        });
    }

    @Override
    public void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();
        unlock(achievement.getAchievementId(), callback);
    }

    @Override
    public void unlock(String achievementId, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null." );
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }
            // As with increment, success is reported as soon as unlock is issued, without waiting
            // for a result.
            getAchievementsClient(activity).unlock(achievementId);
            callback.onSuccess(achievementId);
        });
    }
}
