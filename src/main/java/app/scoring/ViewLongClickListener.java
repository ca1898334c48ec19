/*
 * Handles long presses, chosen by mode. On StatsActivity (0) the achievements button reloads the
 * online scores and the scores button opens all leaderboards; on NewRubberActivity (any other
 * mode) the apply button calls handleApply with true. The return value tells Android whether the
 * press was consumed.
 */
package app.scoring;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.games.PlayGames;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;
import com.calnozo.kingsolo.start.NewRubberActivity;
import app.anim.AchievementSync;
import app.anim.ActivityResultListener;

public final class ViewLongClickListener implements View.OnLongClickListener {
    public final Activity activity;
    public final int mode;

    public ViewLongClickListener(Activity target, int code) {
        this.mode = code;
        this.activity = target;
    }

    @Override
    public final boolean onLongClick(View v) {
        boolean handled = false;
        switch (this.mode) {
            case 0:
                // Only the two Games buttons are handled; any other view reports the press as not
                // consumed.
                switch (v.getId()) {
                    case R.id.gmsAchv:
                        StatsActivity activity = (StatsActivity) this.activity;
                        activity.reloadActiveScores();
                        handled = true;
                        break;
                    // This branch leaves handled false, so the long press on the scores button is
                    // reported as not consumed.
                    case R.id.gmsScrs:
                        StatsActivity stats = (StatsActivity) this.activity;
                        AchievementSync sync = stats.signInState;
                        PlayGames.getLeaderboardsClient(sync.activity).getAllLeaderboardsIntent()
                                .addOnCompleteListener(new ActivityResultListener(sync, 0));
                        break;
                }
                break;
            default:
                if (v.getId() == R.id.apply) {
                    NewRubberActivity newRubber = (NewRubberActivity) this.activity;
                    newRubber.handleApply(v, true);
                    handled = true;
                }
                break;
        }
        return handled;
    }
}
