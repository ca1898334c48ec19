package com.google.android.gms.games.achievement;

/**
 * Stand-in for com.google.android.gms.games.achievement.Achievement (not served): one achievement
 * of the local Play Games service, as loaded.
 */
public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final int type, currentSteps, state;
    private final long lastUpdated;

    public Achievement(String id, int type, int currentSteps, int state, long lastUpdated) {
        this.id = id;
        this.type = type;
        this.currentSteps = currentSteps;
        this.state = state;
        this.lastUpdated = lastUpdated;
    }

    public String getAchievementId() {
        return id;
    }

    /** The local service holds no titles; the id stands for the name. */
    public String getName() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** The local service knows no step totals. */
    public int getTotalSteps() {
        // Unlike this stub, the real Achievement gives an incremental achievement's total step
        // count.
        return 0;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getState() {
        return state;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdated;
    }
}
