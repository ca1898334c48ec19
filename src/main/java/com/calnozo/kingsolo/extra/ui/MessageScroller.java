package com.calnozo.kingsolo.extra.ui;

import app.game.MiscTask;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.xtra.ExtraActivity;

/**
 * Worker of phase 1: scrolls the rules text up the message board, over and over. Without rules
 * text the board stays empty. After finish, MiscTask 12 deals the first hand.
 */
public final class MessageScroller extends Thread {
    public final ExtraActivity activity;
    public int offset = 0;
    /**
     * Volatile because finish runs on another thread than the loop.
     */
    public volatile boolean finishing = false;

    public MessageScroller(ExtraActivity activity) {
        this.activity = activity;
    }

    /**
     * Moves the text up by dy pixels (down for a negative dy).
     */
    public final synchronized void scrollBy(int dy) {
        offset += dy;
    }

    /**
     * Ends the rules; the deal starts shortly after.
     */
    public final void finish() {
        finishing = true;
        // The interrupt wakes the sleep or the pause wait. A bare interrupt ends the thread
        // without dealing.
        interrupt();
    }

    @Override
    public final void run() {
        ExtraActivity a = activity;
        String text = a.rulesText;
        // Without rules text, no frame is drawn, but the loop keeps running until it is
        // interrupted.
        String[] lines = (text == null) ? new String[0] : text.split("\n");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(a.valueColor);
        paint.setTextSize(a.resources.getDimensionPixelSize(R.dimen.infoTxtSize));
        float lineHeight = paint.getFontSpacing();
        try {
            while (true) {
                DelayedActionThread.await(a);
                PCBoardView board = a.messageBoard;
                // With no canvas, the frame is skipped, and the offset still advances.
                Canvas c = (lines.length == 0) ? null : board.getIdleCanvas();
                if (c != null) {
                    int height = board.getHeight();
                    float top;
                    // Read under the same lock as scrollBy, which drags call from another thread.
                    synchronized (this) {
                        // the text starts below the board and starts again once it has left the top
                        if ((offset < 0) || (offset > height + lines.length * lineHeight)) offset = 0;
                        top = height - offset;
                    }
                    c.drawColor(0, PorterDuff.Mode.CLEAR);
                    for (int i=0; i<lines.length; ++i) {
                        c.drawText(lines[i], lineHeight * 0.5f, top + (i+1) * lineHeight, paint);
                    }
                    board.swapBuffers();
                }
                // 1 px every 40 ms, about 25 px/s, not counting paused time.
                scrollBy(1);
                Thread.sleep(40);
            }
        } catch (InterruptedException e) {
        }
        if (finishing) {
            // Posted to the main thread, which runs the deal.
            new Handler(Looper.getMainLooper()).postDelayed(new MiscTask(12, this), 250L);
        }
    }
}
