/*
 * Highlights the label of a row while that row has the focus, using the activity's highlight
 * colour.
 */
package com.calnozo.kingsolo.extra.ui;

import android.view.View;
import android.view.ViewGroup;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.xtra.ExtraActivity;

/**
 * Marks the name of the row whose cards have the focus.
 */
public final class LabelFocusListener implements View.OnFocusChangeListener {
    public final ExtraActivity activity;

    public LabelFocusListener(ExtraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // view must be a ViewGroup holding an R.id.label child.
        View label = ((ViewGroup)view).findViewById(R.id.label);
        // Colour 0 is transparent, which clears the mark.
        label.setBackgroundColor(hasFocus ? activity.highlightPaint.getColor() : 0);
    }
}
