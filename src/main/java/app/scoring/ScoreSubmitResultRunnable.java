/*
 * Reports a score submission outcome on the UI thread. Both modes clear activity.worker first so
 * the stats buttons accept new work. Mode 0 shows the success toast and sync button and schedules
 * a follow-up MiscTask after 500 ms; any other mode shows the submission-failure sign-in error,
 * with a MiscTask as its first listener and primaryListener as the second.
 */
package app.scoring;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;
import app.game.MiscTask;
import app.game.toast.StyledToast;

public final class ScoreSubmitResultRunnable implements Runnable {
    public final ScoreSubmitThread scoreSubmitThread;
    public final int mode;

    public ScoreSubmitResultRunnable(ScoreSubmitThread scoreSubmitThread, int mode) {
        this.mode = mode;
        this.scoreSubmitThread = scoreSubmitThread;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                StatsActivity activity = this.scoreSubmitThread.activity;
                activity.worker = null;
                StyledToast.makeText(activity, R.string.msgGMSScoreSubmitOK, Toast.LENGTH_SHORT).show();
                activity.showSyncButton();
                new Handler(Looper.getMainLooper()).postDelayed(new MiscTask(6, this), 500L);
                return;
            default:
                StatsActivity stats = this.scoreSubmitThread.activity;
                stats.worker = null;
                stats.signInState.showSignInError(R.string.ttlGMSScoreSubmitFail, new MiscTask(7, this), stats.primaryListener);
                return;
        }
    }
}
