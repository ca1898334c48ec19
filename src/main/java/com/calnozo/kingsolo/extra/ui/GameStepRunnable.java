package com.calnozo.kingsolo.extra.ui;

import com.calnozo.kingsolo.xtra.ExtraActivity;

/**
 * A step the phase workers post to the UI thread. Kind 0: the cards are face down, the player
 * chooses (phase 4). Kind 1: after a pass, the next ten cards of the deck (phase 4). Kind 2: the
 * cards are face up, the hands are scored (phase 7). Kind 3: after a pass, a new deal (phase 2).
 */
public final class GameStepRunnable implements Runnable {
    public final ExtraActivity activity;
    public final int kind;

    public GameStepRunnable(ExtraActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ExtraActivity a = activity;
        // Steps can arrive after the activity is gone; they then do nothing.
        if (a.destroyed) return;
        switch (kind) {
        case 0:
        case 1:
            a.phase = 4;
            a.updateControls();
            break;
        case 2:
            // Hands are evaluated before phase 7 is set, so the controls and results see the
            // outcome.
            a.evaluateHands();
            a.phase = 7;
            a.updateControls();
            for (int i=0; i<2; ++i) {
                // Rows not yet sized show their result later, when their size arrives.
                if (a.boardDirty[i]) a.showResult(i);
            }
            a.updateSeriesInfo();
            break;
        default:
            a.startBidding();
        }
    }
}
