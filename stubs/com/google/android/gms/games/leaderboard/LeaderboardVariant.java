package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for com.google.android.gms.games.leaderboard.LeaderboardVariant (not served): the
 * collection constant the code passes. The local service has one collection.
 */
public interface LeaderboardVariant {
    int COLLECTION_PUBLIC = 0;
}
