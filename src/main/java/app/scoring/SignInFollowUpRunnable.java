package app.scoring;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;

/**
 * Work run after sign-in: mode 0 finishes a successful sign-in, any other mode retries it.
 */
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
                int i = activity.activeIndex;
                // With no board chosen yet, the selected score table's skill is used so the online
                // tab shows a matching leaderboard.
                if (i < 0) {
                    int i2 = activity.selectedScore;
                    if (i2 >= 0) {
                        activity.activeIndex = i2;
                        // The online tab is the last one, at tabCount - 1.
                        activity.setupSkillSpinner(activity.tabCount - 1, i2);
                    }
                }
                // Focus goes to the Play Games section before the scores reload.
                target.activity.findViewById(R.id.ststbGms).requestFocus();
                target.activity.reloadActiveScores();
                break;
            default:
                StatsActivity activity2 = this.callback.activity;
                activity2.signInState.signIn(activity2.activityListener);
                break;
        }
    }
}
