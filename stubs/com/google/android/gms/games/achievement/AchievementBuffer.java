package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for com.google.android.gms.games.achievement.AchievementBuffer (not served): the loaded
 * achievements of the local Play Games service.
 */
public final class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> items;

    public AchievementBuffer(List<Achievement> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<Achievement> iterator() {
        return items.iterator();
    }

    /**
     * Empty in this stub, while the real buffer frees its data, which must not be read afterwards.
     */
    public void release() {
    }
}
