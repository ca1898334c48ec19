/*
 * Routes key events for several screens through one listener, with the integer mode choosing the
 * behaviour and the owner object cast to that screen's type. Mode 0 pauses game messages and mode
 * 1 hands keys to the info screen. Mode 2 and the code after the switch step range or music
 * settings with bracket and punctuation keys. Mode 3 drives a message scroller, mode 4 turns Enter
 * and Space into button clicks, and mode 5 filters typed colour hex input. Mode and owner must
 * match, because each branch casts owner without checking and a mismatch throws
 * ClassCastException.
 */
package app.game;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import app.config.setting.LabeledRangeSetting;
import app.config.setting.RangeSetting;
import app.config.setting.Setting;
import app.config.setting.StringifiedSetting;
import app.game2.TouchKeyController;
import com.calnozo.kingsolo.extra.ui.MessageScroller;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.ColourPickActivity;
import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.info.InfoActivity;
import com.calnozo.kingsolo.start.NewRubberActivity;
import com.calnozo.kingsolo.xtra.ExtraActivity;

public final class KeyDispatchListener implements View.OnKeyListener {

    /**
     * Values 0 to 5 have their own cases in onKey; any other value runs the settings-screen code
     * after the switch.
     */
    public final int mode;

    /**
     * Screen or task the events act on; the type it must have depends on mode.
     */
    public final Object owner;

    public KeyDispatchListener(int mode, final Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (mode) {
            case 1:
                // Only key-down events reach the info screen, so each press is handled once rather
                // than on both down and up.
                return (event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((InfoActivity) owner).handleKey(keyCode, event);

            case 2:
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                Object options = view.getTag();

                // Only views tagged with a RangeSetting are stepped; other spinners let the key
                // pass through to default handling.
                if ((options == null) || !(options instanceof RangeSetting))
                    return false;

                RangeSetting setting = (RangeSetting) options;
                Spinner picker = (Spinner) view;
                NewRubberActivity activity = (NewRubberActivity) owner;

                // Stepping up wraps to the minimum once past the maximum: with min 0, max 10 and
                // step 2, a value of 10 becomes 12 and then 0.
                if ((keyCode == KeyEvent.KEYCODE_PERIOD) || (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET)) {
                    int value = setting.getIntValue() + setting.step;

                    if (value > setting.maxValue)
                        value = setting.minValue;

                    setting.setIntValue(value);
                    // The spinner position is set to the stored value itself, read back after
                    // setIntValue, and the activity is flagged dirty.
                    picker.setSelection(setting.getIntValue());
                    activity.dirty = true;
                    return true;
                } else if ((keyCode == KeyEvent.KEYCODE_COMMA) || (keyCode == KeyEvent.KEYCODE_LEFT_BRACKET)) {
                    int value = setting.getIntValue() - setting.step;

                    // Stepping down wraps to the maximum below the minimum, mirroring the upward
                    // case.
                    if (value < setting.minValue)
                        value = setting.maxValue;

                    setting.setIntValue(value);
                    picker.setSelection(setting.getIntValue());
                    activity.dirty = true;
                    return true;
                }

                return false;

            case 3:
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                ExtraActivity xtra = (ExtraActivity) owner;
                Thread worker = xtra.worker;

                // Keys are handled only while the activity's worker thread is a MessageScroller;
                // otherwise they fall through to default handling.
                if ((worker == null) || !(worker instanceof MessageScroller))
                    return false;

                switch (keyCode) {

                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // Enter, Space and the D-pad centre all toggle the paused state.
                        xtra.setPaused(!xtra.isPaused());
                        return true;

                    // Up and down scroll by one text-size dimension in pixels, positive for up and
                    // negative for down.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        ((MessageScroller) worker).scrollBy(
                                xtra.resources.getDimensionPixelSize(R.dimen.infoTxtSize));
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        ((MessageScroller) worker).scrollBy(-xtra.resources.getDimensionPixelSize(R.dimen.infoTxtSize));
                        break;

                    // Left and right move focus out of the scroller to the clear or apply button
                    // inside the button group.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        ((ViewGroup) xtra.findViewById(R.id.btns)).findViewById(R.id.clear).requestFocus();
                        break;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        ((ViewGroup) xtra.findViewById(R.id.btns)).findViewById(R.id.apply).requestFocus();
                        break;

                    default:
                        return false;
                }

                return true;

            case 4:
                // Only Enter and Space are intercepted, and every action of those keys is
                // consumed, not just down and up.
                if ((keyCode != KeyEvent.KEYCODE_ENTER) && (keyCode != KeyEvent.KEYCODE_SPACE))
                    return false;

                // The pressed state and the click go to the parent, so the focused child stands in
                // for the parent button.
                View parent = (View) view.getParent();

                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        parent.setPressed(true);
                        break;
                    case KeyEvent.ACTION_UP:
                        // The click fires on key-up after the pressed highlight is cleared,
                        // matching a touch release.
                        parent.setPressed(false);
                        ((MMenuActivity) owner).buttonClickListener.onClick(parent);
                        break;
                }

                return true;

            case 5: {
                // On key-down these keys move focus to the palette instead of being typed or
                // moving focus in the usual way.
                if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)
                        || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_SPACE))
                        && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    ((ColourPickActivity) owner).palette.requestFocus();
                    return true;
                }

                // Consume printable characters that are not hex digits
                int unicodeChar = event.getUnicodeChar();

                // A zero code means the key produces no character, such as an arrow key, so it is
                // left for default handling.
                if (unicodeChar == 0)
                    return false;

                String character = String.valueOf((char) unicodeChar);

                // Control characters and hex digits pass through, and any other printable
                // character is consumed so the view never receives it: 'g' returns true and is
                // dropped, while 'F' returns false.
                return !character.matches("\\p{C}") && !character.matches("[0-9a-fA-F]");
            }

            case 0:
                // Only the release of a special key counts, and messages pause only once the
                // round's cooldown has elapsed at the event's time; otherwise the key is not
                // consumed.
                if ((event.getAction() == KeyEvent.ACTION_UP) && TouchKeyController.isSpecialKey(keyCode)) {
                    final PlayRoundTask round = (PlayRoundTask) owner;

                    if (round.isCooldownElapsed(event.getEventTime())) {
                        round.eventBus.pauseMessages();
                        return true;
                    }
                }

                return false;
        }

        // The remaining modes serve the settings screen and react to key-down only.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        // Bracket and punctuation keys step the focused setting forward or back
        Setting owned = (Setting) view.getTag();
        SettingsActivity activity = (SettingsActivity) owner;
        // Target spinner position computed by the switch, or Integer.MIN_VALUE as a marker when
        // the key is not a step key.
        int sleek;

        switch (keyCode) {
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
            case KeyEvent.KEYCODE_PERIOD:
                if (owned instanceof RangeSetting) {
                    RangeSetting option = (RangeSetting) owned;
                    int value = option.getIntValue() + option.step;

                    if (value > option.maxValue)
                        value = option.minValue;

                    option.setIntValue(value);
                    // Position is the number of steps above the minimum: with min 5, step 5 and
                    // max 20, stepping from 20 gives 25, which wraps to 5 and yields position 0.
                    sleek = (option.getIntValue() - option.minValue) / option.step;
                } else {
                    // Non-range settings are treated as a music choice: the position is the
                    // current file's index plus one, wrapping to 0 after the last file, and a
                    // value missing from the list has index -1 and so gives 0. The setting's value
                    // is not changed here.
                    int musicIndex = activity.musicFiles.indexOf((String) ((StringifiedSetting) owned).value),
                            n = activity.musicFiles.size(),
                            next = musicIndex + 1;

                    sleek = next >= n ? next - n : next;
                }
                break;

            case KeyEvent.KEYCODE_LEFT_BRACKET:
            case KeyEvent.KEYCODE_COMMA:
                if (owned instanceof RangeSetting) {
                    RangeSetting option = (RangeSetting) owned;
                    int value = option.getIntValue() - option.step;

                    if (value < option.minValue)
                        value = option.maxValue;

                    option.setIntValue(value);
                    sleek = (option.getIntValue() - option.minValue) / option.step;
                } else {
                    // Stepping back subtracts one and adds the list size when the result is
                    // negative, so index 0 moves to the last file.
                    int current = activity.musicFiles.indexOf((String) ((StringifiedSetting) owned).value) - 1;
                    sleek = current < 0 ? current + activity.musicFiles.size() : current;
                }
                break;

            default:
                sleek = Integer.MIN_VALUE;
                break;
        }

        // Any other key leaves the settings and spinners untouched.
        if (sleek != Integer.MIN_VALUE) {
            activity.settingsModified = true;

            // Image-labelled range settings redraw their image row instead of moving a spinner.
            if (owned instanceof LabeledRangeSetting) {
                activity.loadImageRow((LabeledRangeSetting) owned, (ViewGroup) view);
            } else {
                Spinner choice = (Spinner) ((ViewGroup) view).findViewById(R.id.value);
                // setSelection is called only when the position actually changes.
                if (choice.getSelectedItemPosition() != sleek)
                    choice.setSelection(sleek);
                // A change to the board background setting reapplies the background to the root
                // view immediately.
                if (owned == activity.settings.boardBkgr)
                    activity.app.applyBackground(activity, R.id.root, true);
            }
        }

        // Returns false even after stepping, so the key event is never reported as consumed.
        return false;
    }
}
