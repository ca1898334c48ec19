package com.calnozo.kingsolo.extra.ui;

import app.game.MiscTask;

import android.graphics.PointF;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.xtra.ExtraActivity;

import java.util.Arrays;

/**
 * Worker of phase 2: deals the two rows face up, one card at a time, and leaves them in view for a
 * while (the apply button cuts this short). MiscTask 13 then starts phase 3.
 */
public final class CardAnimationThread extends Thread {
    public final ExtraActivity activity;
    public volatile boolean skip = false;

    public CardAnimationThread(ExtraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ExtraActivity a = activity;
        PointF mark;
        synchronized (a) {
            // The card size at the start. If isAtPoint later fails, the screen changed, and the
            // thread ends without posting.
            mark = new PointF(a.halfCardWidth, a.halfCardHeight);
        }
        try {
            a.dealCards();
            // Rows are emptied so that a redraw shows only the cards dealt so far.
            for (PlayingCard[] row : a.tableCards) {
                Arrays.fill(row, null);
            }
            // Deals alternately, row 0 then row 1, for each of the five positions: 10 cards 150 ms
            // apart, about 1.5 s plus any pause.
            for (int j=0; j<5; ++j) {
                for (int i=0; i<2; ++i) {
                    DelayedActionThread.await(a);
                    if (!a.isAtPoint(mark)) return;
                    a.tableCards[i][j] = a.deck.poll();
                    if (a.boardDirty[i]) a.drawHand(i, a.cardBoards[i], false, true, null, null);
                    Thread.sleep(150);
                }
            }
            // At most 100 × 50 ms = 5 s of unpaused time.
            for (int t=0; (t < 100) && !skip; ++t) {
                DelayedActionThread.delay(a, 50);
            }
            // Ends silently if the screen changed or another worker took over.
            if (a.isAtPoint(mark) && (a.worker == this)) a.runOnUiThread(new MiscTask(13, this));
        } catch (InterruptedException e) {
        }
    }
}
