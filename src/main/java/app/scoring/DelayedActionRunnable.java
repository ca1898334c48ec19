/*
 * Runs one of three StatsActivity actions by code, meant to be posted through a Handler: 0
 * finishes the activity (DialogClickListener posts this two seconds after clearing statistics), 1
 * shows the sync button, and any other code starts a sync.
 */
package app.scoring;

import com.calnozo.kingsolo.score.StatsActivity;

public final class DelayedActionRunnable implements Runnable {
    public final StatsActivity activity;
    public final int action;

    public DelayedActionRunnable(StatsActivity target, int action) {
        this.action = action;
        this.activity = target;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                this.activity.showSyncButton();
                break;
            default:
                this.activity.startSync();
                break;
        }
    }
}
