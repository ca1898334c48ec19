package com.google.android.gms.games.leaderboard;

import java.util.List;

/**
 * Stand-in for com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer (not served).
 */
public final class LeaderboardScoreBuffer {
    private final List<LeaderboardScore> items;

    public LeaderboardScoreBuffer(List<LeaderboardScore> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public LeaderboardScore get(int position) {
        return items.get(position);
    }

    /**
     * Empty in this stub, unlike the library buffer, which frees its underlying data.
     */
    public void release() {
    }
}
