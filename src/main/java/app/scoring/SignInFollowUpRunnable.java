/*
 * Continues after a sign-in attempt, chosen by mode: 0 prepares and reloads the online scores, and
 * any other mode retries the sign-in with the activity's listener.
 */
package app.scoring;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;

public final class SignInFollowUpRunnable implements Runnable {
    public final SignInCallback callback;
    public final int mode;

    public SignInFollowUpRunnable(SignInCallback target, int code) {
        this.mode = code;
        this.callback = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                SignInCallback target = this.callback;
                StatsActivity activity = target.activity;
                int active = activity.activeIndex;
                // With no online skill chosen yet, the currently shown score skill is adopted and
                // selected in the spinner of the last tab; with none shown, the active index stays
                // negative.
                if (active < 0) {
                    int selected = activity.selectedScore;
                    if (selected >= 0) {
                        activity.activeIndex = selected;
                        activity.setupSkillSpinner(activity.tabCount - 1, selected);
                    }
                }
                // Focus moves to the Games toolbar before the online scores reload.
                target.activity.findViewById(R.id.ststbGms).requestFocus();
                target.activity.reloadActiveScores();
                break;
            default:
                StatsActivity stats = this.callback.activity;
                stats.signInState.signIn(stats.activityListener);
                break;
        }
    }
}
