package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for com.google.android.gms.games.leaderboard.LeaderboardScore (not served): one score
 * of the local Play Games service.
 */
public final class LeaderboardScore {
    private final long rawScore, timestamp, rank;

    public LeaderboardScore(long rawScore, long timestamp, long rank) {
        this.rawScore = rawScore;
        this.timestamp = timestamp;
        this.rank = rank;
    }

    public long getRawScore() {
        return rawScore;
    }

    public long getTimestampMillis() {
        return timestamp;
    }

    public long getRank() {
        return rank;
    }
}
