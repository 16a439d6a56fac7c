// Stand-in for Google Play Games services (not served here): one achievement and the player's
// progress on it. State 0 unlocked, 1 revealed, 2 hidden; type 0 standard, 1 incremental.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String achievementId;
    private final String name;
    private final String description;
    private final int type;
    private final int totalSteps;
    private volatile int state;
    private volatile int currentSteps;

    public Achievement(String achievementId, String name, String description, int type, int totalSteps, int state) {
        this.achievementId = achievementId;
        this.name = name;
        this.description = description;
        this.type = type;
        this.totalSteps = totalSteps;
        this.state = state;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    /** Steps reaching the total unlock it; the answer says whether it is unlocked now. */
    public boolean setSteps(int steps) {
        currentSteps = Math.min(steps, totalSteps);
        if (currentSteps >= totalSteps) {
            state = STATE_UNLOCKED;
        }
        return state == STATE_UNLOCKED;
    }

    public void reveal() {
        if (state == STATE_HIDDEN) {
            state = STATE_REVEALED;
        }
    }

    public void unlock() {
        state = STATE_UNLOCKED;
    }
}
