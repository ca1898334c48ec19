package com.calnozo.kingsolo.extra.ui;

import android.view.View;

import com.calnozo.kingsolo.config.ColourPickActivity;
import com.calnozo.kingsolo.xtra.ExtraActivity;

/**
 * Focus handler whose meaning depends on mode; mode 0 is the message board of the
 * mini-game, mode 1 the hex field of the colour picker.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final Object target;
    public final int mode;

    /**
     * target must be an ExtraActivity for mode 0 and a ColourPickActivity for mode 1. Any other
     * mode does nothing.
     */
    public FocusChangeListener(final Object target, final int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        switch (mode) {
            case 0:
                // The mini-game's message board: a pause made with its keys ends when it loses the
                // focus.
                if (!hasFocus) ((ExtraActivity) target).setPaused(false);
                break;
            case 1: {
                // Leaving the hex field with an incomplete value shows the applied colour again;
                // the watcher applies only complete six-digit values.
                if (!hasFocus) {
                    final ColourPickActivity activity = (ColourPickActivity) target;
                    final String applied = ColourPickActivity.formatHex(activity.currentColor);
                    // Text that already matches is not set again, since setText would fire the
                    // field's watcher.
                    if (!applied.equals(activity.hexInput.getText().toString()))
                        activity.hexInput.setText(applied);
                }
                break;
            }
        }
    }
}
