package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for com.google.android.gms.games.AchievementsClient (not served). The local service
 * knows the achievements this process unlocked or incremented: an id first unlocked is a standard
 * achievement, one first incremented is incremental. Loads return them as they stand.
 */
public final class AchievementsClient {
    /** Keyed by achievement id: {type, current steps, state, last update}. */
    static final LinkedHashMap<String, long[]> achievements = new LinkedHashMap<>();

    AchievementsClient() {
    }

    private static long[] entry(String id, int type) {
        long[] a = achievements.get(id);
        if (a == null) {
            a = new long[] {type, 0, Achievement.STATE_REVEALED, 0};
            achievements.put(id, a);
        }
        return a;
    }

    /**
     * The real client lists every achievement of the game. This one lists only the ids touched in
     * this process.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        ArrayList<Achievement> list = new ArrayList<>();
        synchronized (achievements) {
            for (java.util.Map.Entry<String, long[]> e : achievements.entrySet()) {
                long[] a = e.getValue();
                list.add(new Achievement(e.getKey(), (int) a[0], (int) a[1], (int) a[2], a[3]));
            }
        }
        return PlayGames.result(new AnnotatedData<>(new AchievementBuffer(list)));
    }

    public Task<Void> unlockImmediate(String id) {
        if (PlayGames.signedIn) {
            synchronized (achievements) {
                long[] a = entry(id, Achievement.TYPE_STANDARD);
                a[2] = Achievement.STATE_UNLOCKED;
                a[3] = System.currentTimeMillis();
            }
        }
        return PlayGames.result(null);
    }

    /** The step total is not known to the local service, so increments never unlock. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        if (PlayGames.signedIn) {
            synchronized (achievements) {
                long[] a = entry(id, Achievement.TYPE_INCREMENTAL);
                a[1] += numSteps;
                a[3] = System.currentTimeMillis();
            }
        }
        return PlayGames.result(Boolean.FALSE);
    }

    public Task<Intent> getAchievementsIntent() {
        return PlayGames.screen("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
