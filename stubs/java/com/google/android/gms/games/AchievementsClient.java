// Stand-in for Google Play Games services (not served here): the game's achievements and the
// player's progress on them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {
    private final Map<String, Achievement> achievements = new ConcurrentHashMap<>();

    /** The achievements the game defines. */
    public void define(Achievement achievement) {
        achievements.put(achievement.getAchievementId(), achievement);
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
    }

    public void increment(String id, int numSteps) {
        final Achievement achievement = achievements.get(id);
        if (achievement != null) {
            // Applies the steps whatever the achievement's type; Play Games takes increments only
            // on incremental achievements.
            achievement.setSteps(achievement.getCurrentSteps() + numSteps);
        }
    }

    public Task<Void> revealImmediate(String id) {
        final Achievement achievement = achievements.get(id);
        if (achievement == null) {
            return Tasks.forException(new IllegalArgumentException("Unknown achievement " + id));
        }
        achievement.reveal();
        return Tasks.forResult(null);
    }

    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        final Achievement achievement = achievements.get(id);
        if (achievement == null) {
            return Tasks.forException(new IllegalArgumentException("Unknown achievement " + id));
        }
        return Tasks.forResult(achievement.setSteps(Math.max(numSteps, achievement.getCurrentSteps())));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        final Achievement achievement = achievements.get(id);
        if (achievement != null) {
            achievement.unlock();
        }
    }
}
