package com.calnozo.kingsolo.extra.ui;

import android.graphics.PointF;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.xtra.ExtraActivity;

/**
 * Worker of a phase. Kind 0 (phase 3) turns the cards face down, kind 1 (phase 5) shows the pass
 * for a moment before new cards, kind 2 (phase 6) turns the cards face up. Each then posts the next
 * step to the UI thread, unless the screen was rebuilt or another worker took over.
 */
public final class DelayedActionThread extends Thread {
    public final ExtraActivity activity;
    public final int kind;

    public DelayedActionThread(ExtraActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * Waits while the game is paused or the views are being rebuilt.
     */
    public static void await(ExtraActivity activity) throws InterruptedException {
        // Waits on the activity's monitor, so code that clears the pause or the view rebuild must
        // notify on the activity, or this thread stays blocked.
        synchronized (activity) {
            while (activity.isPaused() || activity.isConfigChanging()) {
                activity.wait();
            }
        }
    }

    /**
     * Sleeps about millis in steps of 50 ms, not counting the time spent paused.
     */
    public static void delay(ExtraActivity activity, long millis) throws InterruptedException {
        // Rounds up to whole steps: 1500 gives 30 steps, and 75 gives 2 steps (100 ms).
        for (long t = 0; t < millis; t += 50) {
            await(activity);
            Thread.sleep(50);
        }
    }

    @Override
    public final void run() {
        ExtraActivity a = activity;
        PointF mark;
        synchronized (a) {
            mark = new PointF(a.halfCardWidth, a.halfCardHeight);
        }
        try {
            // Nothing is flipped or scored while paused.
            await(a);
            Runnable step;
            switch (kind) {
            case 0:
                a.animateFlip(true);
                step = a.onSeatB;
                break;
            case 1:
                delay(a, 1500);
                step = (a.passBidding ? a.onSeatC : a.onSeatD);
                break;
            default:
                if (a.takesAll) {
                    // The leading row takes all: it gets the better of the two hands. lastAward is
                    // set while evaluating so that nothing is scored yet.
                    a.lastAward = a.stake;
                    a.evaluateHands();
                    a.lastAward = 0;
                    // Rows are swapped only when there is a winner that is not the leader. After
                    // this, row 0 holds the better hand.
                    if ((a.winnerIndex >= 0) && (a.winnerIndex != a.leaderIndex)) {
                        PlayingCard[] row = a.tableCards[0];
                        a.tableCards[0] = a.tableCards[1];
                        a.tableCards[1] = row;
                    }
                }
                // The swap comes before the flip, so the cards turn up already in their final
                // rows.
                a.animateFlip(false);
                step = a.onPhaseTick;
            }
            // The same check as in CardAnimationThread: a stale worker posts nothing.
            if (a.isAtPoint(mark) && (a.worker == this)) a.runOnUiThread(step);
        } catch (InterruptedException e) {
        }
    }
}
