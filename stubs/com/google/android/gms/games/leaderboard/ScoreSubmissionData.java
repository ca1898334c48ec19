package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for com.google.android.gms.games.leaderboard.ScoreSubmissionData (not served): the
 * result type of a score submission; the code reads nothing from it.
 */
public final class ScoreSubmissionData {
}
