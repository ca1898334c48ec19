/*
 * Runs small UI actions through one Runnable: the kind fixed at construction selects the action,
 * and the target is cast to the class that action needs. Depending on kind, it hides or removes
 * game popups, cancels toasts, rebuilds a picker, restarts leaderboard loading or sync, or
 * advances the extra screen's bidding phases. It can also restore the main menu's state, open the
 * extra screen or close the score chart. The default kind shows a no-score remark dialog that
 * closes itself after a delay.
 */
package app.game;

import app.anim.DialogDismisser;
import app.solvirio.SolviRio;
import app.solvirio.GamePicker;
import app.game.ui.DialogCancelListener;
import app.game.util.MenuUtils;
import app.game2.RoundEndTask;
import app.game2.TouchKeyController;
import app.scoring.BackgroundWorker;
import app.scoring.LeaderboardLoader;
import app.scoring.ScoreSubmitResultRunnable;
import app.scoring.ScoreSubmitThread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.ScoreChartActivity;
import com.calnozo.kingsolo.score.StatsActivity;
import com.calnozo.kingsolo.xtra.ExtraActivity;
import com.calnozo.kingsolo.extra.ui.BoardEventListener;
import com.calnozo.kingsolo.extra.ui.CardAnimationThread;
import com.calnozo.kingsolo.extra.ui.DelayedActionThread;
import com.calnozo.kingsolo.extra.ui.MessageScroller;

import java.util.Random;

public final class MiscTask implements Runnable
{
    /**
     * Each branch casts this to its own class, so a mismatch with kind throws ClassCastException.
     */
    public final Object target;
    public final int kind;
    
    public MiscTask( int kind, Object target )
    {
        this.kind = kind;
        this.target = target;
    }
    
    @Override
    public final void run()
    {
        View view;
        switch( kind )
        {
            case 0:
                final PlayCardPhase playPhase = (PlayCardPhase) target;
                final GameActivity activity = playPhase.activity;
                view = activity.findExtraView();
                if( null != view )
                {
                    // INVISIBLE hides the extra view but keeps it attached, unlike kind 3, which
                    // removes it.
                    view.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                final ScoringPhase scoring = (ScoringPhase) target;
                scoring.toast.cancel();
                break;
            case 2:
                final PlayRoundTask round = (PlayRoundTask) target;
                // The toast field is cleared after cancelling, so a repeated run finds null and
                // does nothing.
                if( null != round.toast )
                {
                    round.toast.cancel();
                    round.toast = null;
                }
                break;
            case 3:
                final BaseGameTask gameTask = (BaseGameTask) target;
                gameTask.activity.removeExtraView();
                break;
            case 4:
                final GamePicker layout = (GamePicker) target;
                layout.buildPicker(null);
                break;
            case 5:
                final SolviRio solviRio = (SolviRio) target;
                solviRio.show(-1);
                break;
            case 6:
                final ScoreSubmitResultRunnable task = (ScoreSubmitResultRunnable) target;
                final ScoreSubmitThread ssThread = task.scoreSubmitThread;
                final StatsActivity stats = ssThread.activity;
                final int index = ssThread.mSectionPosition;
                // Reloads the section the submit thread was working on, passing 0L and true along
                // with the screen's needsSync flag.
                stats.startLoading(index, 0L, true, stats.needsSync);
                break;
            case 7:
                final ScoreSubmitResultRunnable resultTask = (ScoreSubmitResultRunnable) target;
                resultTask.scoreSubmitThread.activity.startSync();
                break;
            case 8:
                final LeaderboardLoader worker = (LeaderboardLoader) target;
                // Releases any orientation lock before filling in the ranks.
                worker.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                worker.activity.fillGamesRanks();
                // A forced refresh starts a new background session; otherwise the sync button is
                // shown again and the session cleared.
                if( worker.forceRefresh )
                {
                    worker.activity.worker = new BackgroundWorker( 0, worker.activity );
                    worker.activity.worker.start();
                }
                else
                {
                    worker.activity.showSyncButton();
                    worker.activity.worker = null;
                }
                break;
            case 9:
                final AlertDialog confirmDlg = (AlertDialog) target;
                confirmDlg.dismiss();
                break;
            case 10:
                // Makes each editor focusable in touch mode again.
                final EditText[] controls = (EditText[]) target;
                for( EditText editor: controls )
                {
                    editor.setFocusableInTouchMode( true );
                }
                break;
            case 11:
                final BoardEventListener boardListener = (BoardEventListener) target;
                // The zero-based phase picks the next step. Phase 1 starts bidding, 2 and 4 store
                // a DelayedActionThread with mode 0 or 1 as the screen's worker and start it, and
                // 5 starts pass bidding. Any other phase does nothing.
                final int phase = MenuUtils.toZeroBased(boardListener.activity.phase);
                switch(phase)
                {
                    case 1:
                        boardListener.activity.startBidding();
                        break;
                    case 2:
                        boardListener.activity.worker = new DelayedActionThread(boardListener.activity, 0);
                        boardListener.activity.worker.start();
                        break;
                    case 4:
                        boardListener.activity.worker = new DelayedActionThread(boardListener.activity, 1);
                        boardListener.activity.worker.start();
                        break;
                    case 5:
                        boardListener.activity.startPassBidding();
                        break;
                }
                break;
            case 12:
                final MessageScroller scroller = (MessageScroller) target;
                // Skipped once the screen is destroyed, so a late callback does not start bidding.
                if( !scroller.activity.destroyed )
                {
                    scroller.activity.startBidding();
                }
                break;
            case 13:
                final CardAnimationThread animation = (CardAnimationThread) target;
                final ExtraActivity extra = animation.activity;
                if( !extra.destroyed )
                {
                    // Sets phase 3 and stops the current worker before a new DelayedActionThread
                    // overwrites the worker field.
                    extra.phase = 3;
                    extra.stopWorker();
                    extra.updateControls();
                    extra.worker = new DelayedActionThread(extra, 0);
                    extra.worker.start();
                }
                break;
            case 14:
                final String keyVer = MMenuActivity.EXTRA_VERSION;
                final String keyPage = MMenuActivity.EXTRA_PAGE_VISIBLE;
                final MMenuActivity mMenu = (MMenuActivity) target;
                // Restores the main menu from a new bundle holding the current version text and a
                // visible-page flag. First, the resources' display metrics get scaledDensity set
                // to the menu's scale, which sp-based sizes read from then on.
                final Bundle state = new Bundle();
                final String version = mMenu.buildVersionText();
                state.putString(keyVer, version);
                final Resources resources = mMenu.resources;
                final DisplayMetrics metrics = resources.getDisplayMetrics();
                metrics.scaledDensity = mMenu.scale;
                state.putBoolean(keyPage, true);
                mMenu.restoreState(state);
                break;
            case 15:
                final TouchDispatchListener dispatcher = (TouchDispatchListener) target;
                final MMenuActivity menu = (MMenuActivity) dispatcher.owner;
                // Dismisses the starting toast for the extra screen before opening it.
                menu.app.dismissStartingToast( menu, R.string.msgStrtExtra );
                final Intent intent = new Intent(menu, ExtraActivity.class);
                menu.startActivity(intent);
                break;
            case 16:
                final Activity chart = (ScoreChartActivity) target;
                // Checks isFinishing so a chart that is already closing is not finished again.
                if( !chart.isFinishing() )
                {
                    chart.finish();
                }
                break;
            default:
                final RoundEndTask dialogTask = (RoundEndTask) target;
                final TouchKeyController save = dialogTask.save;
                
                // The high sound is loaded only when the sound volume fraction is above zero.
                if( save.state.options.soundVolumeFraction() > 0 )
                {
                    final int[] res = new int[] {R.raw.high};
                    save.cardTheme.loadSounds( res );
                }
                
                final GameActivity gameActivity = dialogTask.activity;
                final AlertDialog.Builder builder = new AlertDialog.Builder( gameActivity );
                builder.setTitle(null);

                // Shows a random remark from the rmrkNoScore array. nextInt needs a positive
                // bound, so the array must hold at least one string.
                final String[] messages = gameActivity.resources.getStringArray(R.array.rmrkNoScore);
                final LayoutInflater inflater = gameActivity.getLayoutInflater();
                final TextView scoreView = (TextView) inflater.inflate(R.layout.noscoredlg, null);
                final Random rng = new Random();
                final int messageIx = rng.nextInt(messages.length);
                scoreView.setText(messages[messageIx]);
                builder.setView(scoreView);
                // Cancelling goes to a DialogCancelListener of kind 1. A DialogDismisser of kind
                // 1, posted on the main looper, closes the dialog after 5000 ms.
                final DialogCancelListener cancelListener = new DialogCancelListener(gameActivity, 1);
                builder.setOnCancelListener(cancelListener);
                final AlertDialog remarkDlg = builder.show();
                final Handler handler = new Handler( Looper.getMainLooper() );
                handler.postDelayed( new DialogDismisser( remarkDlg, 1 ), 5000 );
        } // end switch
    }
}
