/*
 * Filters edits to a six-digit hex colour field in three steps. beforeTextChanged snapshots the
 * text, and onTextChanged records where the inserted characters start and how many there are.
 * afterTextChanged checks only that inserted span and upper-cases it; once six digits are present,
 * it pushes the parsed colour into the activity's HSV array, palette, gradient and applyColor. A
 * rejected edit restores the snapshot and plays a tone. All three tracking fields are reset at the
 * end, so the next edit starts clean.
 */
package app.game.settings;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

import com.calnozo.kingsolo.config.ColourPickActivity;

/**
 * Validates the hex colour text field, keeps it upper-case and applies valid input to the
 * preview. Invalid input reverts to the previous value and beeps.
 */
public final class HexColourWatcher implements TextWatcher {

    public final ColourPickActivity activity;

    public String previousText = null;
    public int changeStart = -1;
    public int changeCount = 0;

    public HexColourWatcher(final ColourPickActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
        previousText = new String(text.toString());
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        changeStart = start;
        changeCount = count;
    }

    @Override
    public void afterTextChanged(final Editable text) {
        boolean valid = true;
        final int length = text.length();
        final ColourPickActivity activity = this.activity;
        // Deletions, where changeCount is 0, and an emptied field skip validation, so they are
        // always accepted.
        if (length != 0 && changeCount != 0) {
            if (length > 6)
                valid = false;
            else {
                final int start = changeStart;
                final int end = start + changeCount;
                // Only the inserted span is checked. For example, typing "a" after "11223" checks
                // "a", rewrites it as "A" and yields "11223A".
                final String change = text.subSequence(start, end).toString();
                if (change.matches("[0-9A-Fa-f]+")) {
                    final String upper = change.toUpperCase();
                    if (!upper.equals(change))
                        text.replace(changeStart, end, upper);
                } else valid = false;
            }
        }
        if (valid && length == 6)
            try {
                final int colour = Color.parseColor("#" + text);
                // Skipping a colour equal to the current one avoids recomputing the HSV array and
                // redrawing the palette and gradient.
                if (colour != activity.currentColor) {
                    Color.colorToHSV(colour, activity.hsv);
                    activity.palette.setColor(colour);
                    activity.palette.invalidate();
                    activity.gradient.setColor(colour);
                    activity.gradient.invalidate();
                    activity.applyColor(colour);
                }
            } catch (final IllegalArgumentException iae) {
                valid = false;
            }
        if (!valid && previousText != null) {
            if (activity.toneGenerator != null)
                activity.toneGenerator.startTone(24);
            // The whole field is replaced, so a rejected paste that made the text longer than six
            // characters is undone as well.
            text.replace(0, length, previousText);
        }
        changeStart = -1;
        changeCount = 0;
        previousText = null;
    }
}
