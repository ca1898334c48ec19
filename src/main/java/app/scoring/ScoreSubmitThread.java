/*
 * Submits one score to a Play Games leaderboard on its own thread and hands the result to
 * ScoreSubmitResultRunnable on the UI thread. A missing leaderboard id, a failed task or an
 * exception all count as failure.
 */
package app.scoring;

import android.widget.Toast;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;
import app.anim.AchievementSync;
import app.game.toast.StyledToast;

public final class ScoreSubmitThread extends Thread {
    public final long mScore;
    public final int mSectionPosition;
    public final StatsActivity activity;

    public ScoreSubmitThread(StatsActivity activity, int sectionPosition, long score) {
        super();
        this.activity = activity;
        this.mSectionPosition = sectionPosition;
        this.mScore = score;
    }

    @Override
    public final void run() {
        boolean ok;
        StatsActivity activity = this.activity;
        StyledToast.showText(activity, activity.resources.getString(R.string.msgSubmScore, Long.valueOf(this.mScore)), Toast.LENGTH_SHORT);
        AchievementSync sync = activity.signInState;
        long score = this.mScore;

        // The id for the section position is used as the leaderboard id; a null id skips the
        // request.
        String lbId = AchievementSync.achievementIdAt(this.mSectionPosition);
        if (lbId != null) {
            try {
                Task<ScoreSubmissionData> task = PlayGames.getLeaderboardsClient(sync.activity)
                        .submitScoreImmediate(lbId, score);
                // Tasks.await blocks until the server answers, which is why this work runs on a
                // separate thread rather than the UI thread.
                Tasks.await(task);
                ok = task.isSuccessful();
            } catch (Exception e) {
                ok = false;
            }
        } else {
            ok = false;
        }

        final ScoreSubmitResultRunnable outcome;
        if (ok) {
            // On success signedIn is cleared before the outcome is posted.
            activity.signedIn = false;
            outcome = new ScoreSubmitResultRunnable(this, 0);
        } else {
            outcome = new ScoreSubmitResultRunnable(this, 1);
        }
        activity.runOnUiThread(outcome);
    }
}
