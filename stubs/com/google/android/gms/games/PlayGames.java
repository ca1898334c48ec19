package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for com.google.android.gms.games.PlayGames, which is not served. It hands out the
 * clients of a local Play Games service that lives in this process: one local player, signed out
 * at first, whose achievements and leaderboard scores are what this process unlocked, incremented
 * and submitted (kept in memory only).
 */
public final class PlayGames {
    static boolean signedIn;

    private PlayGames() {
    }

    /**
     * The activity is ignored here, while the real PlayGames ties each client to the given
     * activity.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    /** Calls made while signed out fail, as the service refuses them. */
    static <T> Task<T> result(T value) {
        return signedIn ? Tasks.forResult(value) : Tasks.<T>forException(new IllegalStateException("Not signed in"));
    }

    /**
     * The Play Games screens: the intent names the Play Games app, which is not installed, so it
     * resolves to no activity.
     */
    static Task<Intent> screen(String action) {
        return result(new Intent(action).setPackage("com.google.android.play.games"));
    }
}
