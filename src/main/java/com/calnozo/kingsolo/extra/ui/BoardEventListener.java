package com.calnozo.kingsolo.extra.ui;

import app.game.MiscTask;
import app.game.toast.ViewCallback;

import android.view.View;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.xtra.ExtraActivity;

/**
 * A board got its size. Kind 0, the message board: the rules start scrolling in phase 1. Kind 1, a
 * row of cards: its cards are drawn as the phase shows them, and once both rows are ready MiscTask
 * 11 starts the worker of the phase again.
 */
public final class BoardEventListener implements ViewCallback {
    public final ExtraActivity activity;
    public final int kind;

    public BoardEventListener(ExtraActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void accept(View view, int width, int height) {
        ExtraActivity a = activity;
        PCBoardView board = (PCBoardView)view;
        // Only the board that reported is updated here; the row and message state below decide
        // what is drawn on it.
        board.setScreenSizeChanging(false);
        if (kind == 0) {
            // A live scroller is kept, so a repeated size change does not restart the rules from
            // the top.
            if ((a.phase == 1) && !((a.worker instanceof MessageScroller) && a.worker.isAlive())) {
                a.stopWorker();
                (a.worker = new MessageScroller(a)).start();
            }
            return;
        }
        int i = (board == a.cardBoards[0]) ? 0 : 1;
        // Workers and the result step draw only rows marked here.
        a.boardDirty[i] = true;
        if (a.tableCards[i][0] != null) {
            if (a.phase == 7) {
                a.showResult(i);
            } else if (a.phase > 1) {
                // Phases 2 and 3 show the cards face up. From phase 4 on they are face down,
                // except in phase 4 after a pass with faceUp set.
                boolean faceDown = (a.phase > 3) && !((a.phase == 4) && a.passBidding && a.faceUp);
                a.drawHand(i, board, faceDown, true, null, null);
            }
        }
        // Posted only once the other row is marked too, so the phase resumes with both boards
        // sized.
        if (a.boardDirty[1 - i]) a.runOnUiThread(new MiscTask(11, this));
    }
}
