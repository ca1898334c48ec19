package com.calnozo.kingsolo.extra.ui;

import app.compat.CompatHelper;
import app.game.TouchGestureListener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.kingsolo.xtra.ExtraActivity;

/**
 * Touches on the message board: a tap pauses or resumes the rules, a vertical drag scrolls them.
 */
public final class BoardTouchListener implements View.OnTouchListener {
    public final ExtraActivity activity;
    public final GestureDetector detector;

    public BoardTouchListener(ExtraActivity activity) {
        this.activity = activity;
        // The detector is built once and kept, so a drag keeps its state from one touch event to
        // the next.
        detector = CompatHelper.createGestureDetector(activity, new TouchGestureListener(3, this));
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The result must be true for the down event, or the platform sends no later moves of that
        // drag to this listener.
        return detector.onTouchEvent(event);
    }
}
