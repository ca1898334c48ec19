/*
 * Performs blocking work off the UI thread, chosen by mode: syncing achievements between a
 * StatsActivity and the Play Games server (mode 0), releasing a MediaPlayer (mode 1), or running a
 * RoundEndTask (any other mode, set to 2 by its constructor). The sync loads the server's
 * achievement map, merges each achievement's server count with the local record, and pushes any
 * local surplus back. It then saves the store and reports the outcome through
 * AchievementErrorRunnable, ResToastRunnable and the activity's primaryListener, all posted to the
 * UI thread. The sync clears activity.worker when done, which the stats listeners check before
 * starting new work.
 */
package app.scoring;

import android.media.MediaPlayer;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;
import app.anim.AchievementSync;
import app.compat.DeviceCompat;
import app.game.config.Slot;
import app.game.toast.ResToastRunnable;
import app.game.toast.StyledToast;
import app.game2.RoundEndTask;

import java.util.Map;

public final class BackgroundWorker extends Thread {
    /**
     * Held as Object and cast per mode: StatsActivity for 0, MediaPlayer for 1, RoundEndTask
     * otherwise; a mismatched pair throws ClassCastException in run.
     */
    public final Object target;
    public final int mode;

    public BackgroundWorker(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    public BackgroundWorker(RoundEndTask task) {
        this.mode = 2;
        this.target = task;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Map achievementMap;
                StatsActivity activity = (StatsActivity) this.target;
                // The progress toast is posted before any network work so it shows while this
                // thread blocks.
                StyledToast.runOnUiThread(activity, new ResToastRunnable(activity, R.string.msgSynchAchieve));
                AchievementSync sl = activity.signInState;
                // Any path that leaves achievementMap null (not connected, a failed or stale load,
                // an exception) ends at the mode 0 error below.
                if (sl.status == 3) {
                    try {
                        Task<AnnotatedData<AchievementBuffer>> task = PlayGames.getAchievementsClient(sl.activity)
                                .load(true);
                        // Tasks.await blocks this thread until the load finishes, so this code
                        // must not run on the main thread; load(true) asks for fresh server data.
                        Tasks.await(task);
                        if (task.isSuccessful()) {
                            AnnotatedData<AchievementBuffer> result = task.getResult(Exception.class);
                            if (result != null && !result.isStale()) {
                                AchievementBuffer buffer = result.get();
                                achievementMap = AchievementSync.buildAchievementMap(buffer);
                                // The buffer is released once the map has been built from it.
                                buffer.release();
                            } else {
                                achievementMap = null;
                            }
                        } else {
                            achievementMap = null;
                        }
                    } catch (Exception e) {
                        achievementMap = null;
                    }
                } else {
                    achievementMap = null;
                }
                if (achievementMap != null) {
                    // Walks the achievements in declaration order; failed stays false only if the
                    // loop reaches the end, since a push failure breaks out early and leaves later
                    // achievements unmerged this run.
                    Achiev[] values = Achiev.values();
                    int length = values.length;
                    boolean grantedAny = false;
                    boolean failed;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            failed = false;
                            break;
                        }
                        Achiev gameAch = values[i];
                        String gmsToken = gameAch.token;
                        // Achievements without a server token are local only and are skipped.
                        if (gmsToken != null) {
                            Slot serverSlot = (Slot) achievementMap.get(gmsToken);
                            // A missing server entry counts as zero steps granted at time zero.
                            int granted = serverSlot == null ? 0 : serverSlot.count;
                            long grantedTime = serverSlot == null ? 0L : serverSlot.stamp;
                            AchievRecord achRec = activity.achievementStore.getOrCreateRecord(gameAch);
                            int progress = achRec.progress;
                            int delta;
                            // A set unlocked flag is consumed here: local progress is added to the
                            // server count (progress 2, granted 4 gives 6), except for Genius,
                            // which keeps the larger of the two. Without the flag the larger value
                            // wins (progress 3, granted 5 gives 5).
                            if (achRec.unlocked) {
                                achRec.unlocked = false;
                                if (gameAch.equals(Achiev.Genius)) {
                                    delta = Math.max(progress, granted);
                                } else {
                                    delta = progress + granted;
                                }
                                grantedAny = true;
                            } else {
                                delta = Math.max(progress, granted);
                            }
                            // The merged count is clamped to cap before it is compared with the
                            // stored progress.
                            delta = Math.min(gameAch.cap, delta);
                            int limit = gameAch.goal;
                            // The record changes only when the merged count differs; if that
                            // change crosses goal, the unlock time becomes the later of the stored
                            // time and the server stamp, or the current clock when both are zero.
                            if (progress != delta) {
                                achRec.progress = delta;
                                achRec.updateTime = Math.max(achRec.updateTime, grantedTime);
                                if (progress < limit && delta >= limit) {
                                    achRec.unlockTime = Math.max(achRec.unlockTime, grantedTime);
                                    if (achRec.unlockTime == 0) {
                                        achRec.unlockTime = System.currentTimeMillis();
                                    }
                                }
                                // notified marks a change not yet matched on the server; it is
                                // cleared below once the server count covers it or a push
                                // succeeds.
                                achRec.notified = true;
                                grantedAny = true;
                            }
                            // Only progress up to goal is compared with and pushed to the server:
                            // with goal 10, a merged 12 is treated as 10.
                            delta = Math.min(limit, delta);
                            // No push is needed when the server already holds at least this much.
                            if (delta <= granted) {
                                if (achRec.notified) {
                                    achRec.notified = false;
                                    grantedAny = true;
                                }
                            } else {
                                // push the local progress to the server
                                AchievementSync sync = activity.signInState;
                                // Reached only when delta exceeds the server count, which is 0
                                // when no server entry exists: with no entry, the steps are
                                // pushed as for an incremental achievement.
                                int achType = serverSlot == null ? 1 : serverSlot.index;
                                boolean successful;
                                if (sync.status == 3) {
                                    try {
                                        AchievementsClient achievementsClient = PlayGames.getAchievementsClient(sync.activity);
                                        Task task;
                                        // Reaching goal unlocks outright; below goal only
                                        // incremental achievements push the difference, so delta 7
                                        // over granted 4 sends 3 steps. Other types get no task,
                                        // which counts as a failure.
                                        if (delta >= limit) {
                                            task = achievementsClient.unlockImmediate(gmsToken);
                                        } else if (achType == 1) {
                                            int steps = delta - granted;
                                            if (steps > 0) {
                                                task = achievementsClient.incrementImmediate(gmsToken, steps);
                                            } else {
                                                task = null;
                                            }
                                        } else {
                                            task = null;
                                        }
                                        if (task != null) {
                                            Tasks.await(task);
                                            successful = task.isSuccessful();
                                        } else {
                                            successful = false;
                                        }
                                    } catch (Exception e) {
                                        successful = false;
                                    }
                                } else {
                                    successful = false;
                                }
                                // A failed push shows the error dialog and stops the loop; changes
                                // already merged are still saved below.
                                if (!successful) {
                                    activity.runOnUiThread(new AchievementErrorRunnable(this, 1));
                                    failed = true;
                                    break;
                                }
                                if (achRec.notified) {
                                    achRec.notified = false;
                                    grantedAny = true;
                                }
                            }
                        }
                        i++;
                    }
                    // The store is saved only if some record changed; after a successful save a
                    // broadcast announces the change and the achievements view is refreshed.
                    if (grantedAny && activity.achievementStore.save()) {
                        DeviceCompat.sendActionBroadcast(activity, "com.calnozo.kingsolo.action.ACHV_MODIFIED");
                        activity.runOnUiThread(new AchievementErrorRunnable(this, 2));
                    }
                    // needsSync is cleared and the success toast shown only when every push
                    // succeeded.
                    if (!failed) {
                        activity.needsSync = false;
                        StyledToast.runOnUiThread(activity, new ResToastRunnable(activity, R.string.msgSynchOK));
                    }
                    // primaryListener runs on the UI thread and worker is cleared on both the
                    // success and error paths.
                    activity.runOnUiThread(activity.primaryListener);
                    activity.worker = null;
                    break;
                }
                activity.runOnUiThread(new AchievementErrorRunnable(this, 0));
                activity.worker = null;
                break;
            }
            case 1:
                MediaPlayer player = (MediaPlayer) this.target;
                // The player is released at lowest priority and any exception is ignored, since
                // nothing waits on the result.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                try {
                    player.reset();
                    player.release();
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                // The round-end task runs on this thread at background priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                ((RoundEndTask) this.target).run();
                break;
        }
    }
}
