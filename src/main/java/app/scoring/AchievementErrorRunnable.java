/*
 * Runs a StatsActivity action chosen by mode on the UI thread, taking the activity from the
 * worker's target. BackgroundWorker posts mode 0 when achievements could not be loaded, mode 1
 * when pushing progress fails, and mode 2 after saved achievement changes.
 */
package app.scoring;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;

public final class AchievementErrorRunnable implements Runnable {
    public final BackgroundWorker syncTask;
    public final int mode;

    public AchievementErrorRunnable(BackgroundWorker task, int mode) {
        this.mode = mode;
        this.syncTask = task;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 show the same retrieval-failure sign-in error; any other mode opens the
        // achievements view.
        switch (this.mode) {
            case 0:
                StatsActivity activity = (StatsActivity) this.syncTask.target;
                activity.signInState.showSignInError(R.string.ttlGMSAchieveRetrFail, activity.secondaryListener, activity.primaryListener);
                break;
            case 1:
                StatsActivity stats = (StatsActivity) this.syncTask.target;
                stats.signInState.showSignInError(R.string.ttlGMSAchieveRetrFail, stats.secondaryListener, stats.primaryListener);
                break;
            default:
                ((StatsActivity) this.syncTask.target).showAchievements();
                break;
        }
    }
}
