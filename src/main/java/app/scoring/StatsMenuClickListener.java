/*
 * Handles button clicks on StatsActivity, chosen by mode: 0 asks for confirmation before clearing
 * statistics, and any other mode dispatches the Play Games buttons by view id. The Games buttons
 * do nothing while activity.worker is set, so a running sync or submission cannot be started again
 * or overlapped by another request. Achievement and leaderboard intents are requested
 * asynchronously, and ActivityResultListener receives each with a kind code: 2 for achievements, 0
 * for all leaderboards, 1 for a single one.
 */
package app.scoring;

import android.app.AlertDialog;
import android.view.View;

import com.google.android.gms.games.PlayGames;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;
import app.anim.AchievementSync;
import app.anim.ActivityResultListener;

public final class StatsMenuClickListener implements View.OnClickListener {
    public final StatsActivity activity;
    public final int mode;

    public StatsMenuClickListener(StatsActivity target, int code) {
        this.mode = code;
        this.activity = target;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                StatsActivity activity = this.activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(null);
                builder.setMessage(R.string.prptClearStat);
                builder.setCancelable(true);
                // Only the positive button clears, through DialogClickListener mode 0; the
                // negative button and cancelling just close the dialog.
                builder.setPositiveButton(R.string.yes, new DialogClickListener(0, activity));
                builder.setNegativeButton(R.string.no, null);
                builder.show();
                break;
            default:
                StatsActivity stats = this.activity;
                if (stats.worker == null) {
                    switch (v.getId()) {
                        case R.id.gmsAchv: {
                            AchievementSync sync = stats.signInState;
                            PlayGames.getAchievementsClient(sync.activity).getAchievementsIntent()
                                    .addOnCompleteListener(new ActivityResultListener(sync, 2));
                            break;
                        }
                        case R.id.gmsLogin:
                            stats.signInState.signIn(stats.activityListener);
                            break;
                        case R.id.gmsScrs: {
                            int i = stats.activeIndex;
                            AchievementSync sync = stats.signInState;
                            // With no active online skill all leaderboards are shown; otherwise
                            // the one for activeIndex, and nothing happens when that index has no
                            // id.
                            if (i < 0) {
                                PlayGames.getLeaderboardsClient(sync.activity).getAllLeaderboardsIntent()
                                        .addOnCompleteListener(new ActivityResultListener(sync, 0));
                            } else {
                                String leaderboardId = AchievementSync.achievementIdAt(i);
                                if (leaderboardId != null) {
                                    PlayGames.getLeaderboardsClient(sync.activity).getLeaderboardIntent(leaderboardId)
                                            .addOnCompleteListener(new ActivityResultListener(sync, 1));
                                }
                            }
                            break;
                        }
                        case R.id.gmsSynch:
                            // A full sync runs when signedIn or needsSync is set; otherwise only
                            // the online scores are reloaded.
                            if (stats.signedIn || stats.needsSync) {
                                stats.startSync();
                            } else {
                                stats.reloadActiveScores();
                            }
                            break;
                    }
                }
                break;
        }
    }
}
