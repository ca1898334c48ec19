package com.calnozo.kingsolo.extra.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.xtra.ExtraActivity;

/**
 * Clicks of the mini-game. Kind 0: apply (start, stop looking at the cards, next hand). Kind 1: a
 * score, which pauses or resumes the rules. Kind 2: clear the totals, after confirmation. Kind 3:
 * bet the stake on the chosen row. Kind 4: pass. Kind 5: a row, chosen to lead.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final ExtraActivity activity;
    public final int kind;

    public ButtonClickListener(ExtraActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        ExtraActivity a = activity;
        switch (kind) {
        case 0:
            switch (a.phase) {
            case 1:
                // A pending pass takes precedence. Apply stops the worker and goes back to
                // choosing a row, with no new deal.
                if (a.passBidding) {
                    a.stopWorker();
                    a.phase = 4;
                    a.updateControls();
                } else if (a.worker instanceof MessageScroller) {
                    ((MessageScroller)a.worker).finish();
                } else {
                    // This is reached only when no scroller is set. With a scroller, finish above
                    // starts the deal after a short delay.
                    a.startBidding();
                }
                break;
            case 2:
                // Only the viewing wait after the deal is shortened. The dealing itself runs to
                // the end.
                if (a.worker instanceof CardAnimationThread) ((CardAnimationThread)a.worker).skip = true;
                break;
            case 7:
                a.startNextRound();
                break;
            }
            break;
        case 1:
            // Outside the rules this click does nothing.
            if (a.worker instanceof MessageScroller) a.setPaused(!a.isPaused());
            break;
        case 2:
            // Pauses first, so workers wait while the dialog is up. Yes and no go to
            // onDialogClick, and a cancel goes to onPhaseTock.
            a.setPaused(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(a);
            builder.setTitle(null);
            builder.setMessage(R.string.prptClearStat);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.yes, a.onDialogClick);
            builder.setNegativeButton(R.string.no, a.onDialogClick);
            builder.setOnCancelListener(a.onPhaseTock);
            builder.show();
            break;
        case 3:
            // A stake that is not a positive number is refused, and so is a bet on no row.
            if ((a.leaderIndex >= 0) && a.applyStakeInput()) a.startPassBidding();
            break;
        case 4:
            // A pass clears the leader, so no row stays marked. The round count goes up before the
            // series info is refreshed.
            ++a.bidRound;
            a.leaderIndex = -1;
            a.updateSeriesInfo();
            a.phase = 5;
            a.updateControls();
            // The old worker is stopped before the new one starts. Workers post their next step
            // only while they are still a.worker.
            a.stopWorker();
            (a.worker = new DelayedActionThread(a, 1)).start();
            break;
        default:
            // Rows are chosen only in phase 4. A click on neither row leaves leaderIndex as it
            // was.
            if (a.phase != 4) break;
            for (int i=0; i<2; ++i) {
                View content = ((ViewGroup)a.findViewById(ExtraActivity.ROW_IDS[i])).findViewById(R.id.content);
                if (content == view) a.leaderIndex = i;
            }
            // only the leader's row is marked, as updateControls does
            for (int i=0; i<2; ++i) {
                ((ViewGroup)a.findViewById(ExtraActivity.ROW_IDS[i])).findViewById(R.id.content)
                        .setBackgroundResource((a.leaderIndex == i) ? 2131034124 : 0);
            }
        }
    }
}
