package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for com.google.android.gms.games.LeaderboardsClient (not served). The local service
 * keeps every score this process submitted, per leaderboard. A load takes the best score within
 * the time span (0 the last day, 1 the last week, 2 all time); the one local player holds rank 1.
 */
public final class LeaderboardsClient {
    /** Keyed by leaderboard id: {score, submission time} in submission order. */
    static final HashMap<String, ArrayList<long[]>> submitted = new HashMap<>();

    LeaderboardsClient() {
    }

    /** Stand-in for LeaderboardsClient.LeaderboardScores: the scores of one load. */
    public static final class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public void release() {
        }
    }

    private static LeaderboardScore best(String leaderboardId, int span) {
        // Day and week are rolling 24-hour and 7-day windows back from now here, unlike Play
        // Games, whose daily and weekly boards reset at fixed times.
        long since = span == 2 ? Long.MIN_VALUE
                : System.currentTimeMillis() - TimeUnit.DAYS.toMillis(span == 1 ? 7 : 1);
        long[] best = null;
        synchronized (submitted) {
            ArrayList<long[]> list = submitted.get(leaderboardId);
            if (list != null)
                for (long[] s : list)
                    if (s[1] >= since && (best == null || s[0] > best[0]))
                        best = s;
        }
        return best == null ? null : new LeaderboardScore(best[0], best[1], 1);
    }

    /**
     * Play Games returns up to maxResults scores of all players; this stub returns at most the
     * local player's best. It ignores leaderboardCollection and forceReload.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span,
            int leaderboardCollection, int maxResults, boolean forceReload) {
        ArrayList<LeaderboardScore> list = new ArrayList<>();
        LeaderboardScore score = best(leaderboardId, span);
        if (score != null && maxResults > 0)
            list.add(score);
        return PlayGames.result(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(list))));
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId,
            int span, int leaderboardCollection) {
        return PlayGames.result(new AnnotatedData<>(best(leaderboardId, span)));
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        if (PlayGames.signedIn) {
            synchronized (submitted) {
                ArrayList<long[]> list = submitted.get(leaderboardId);
                if (list == null)
                    submitted.put(leaderboardId, list = new ArrayList<>());
                list.add(new long[] {score, System.currentTimeMillis()});
            }
        }
        return PlayGames.result(new ScoreSubmissionData());
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return PlayGames.screen("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    /**
     * The leaderboardId is ignored, so every board gives the same intent.
     */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return PlayGames.screen("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
    }
}
