package app.game.settings;

import android.view.View;
import android.widget.RadioGroup;

/**
 * Focus listener that checks the radio button gaining focus in its group; both variants
 * behave alike.
 */
public final class RadioFocusListener implements View.OnFocusChangeListener {

    public final int variant;

    public RadioFocusListener(final int variant) {
        this.variant = variant;
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // Both branches do the same thing, so the variant value has no effect.
        switch (variant) {
            case 0:
                if (hasFocus) {
                    ((RadioGroup)view.getParent()).check(view.getId());
                }
                return;
            default:
                if (hasFocus) {
                    ((RadioGroup)view.getParent()).check(view.getId());
                }
                return;
        }
    }
}
