/*
 * Reacts to check box changes on four screens, with kind choosing the behaviour and how target is
 * cast: 0 for the award picker, 1 for the extra screen, 2 for settings and any other value for
 * tweaks. The settings and tweaks branches write the new state into the BooleanSetting stored as
 * the button's tag and mark their activity as changed. The extra screen branch only stores flags
 * on the activity.
 */
package app.solvirio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.config.TweaksActivity;
import com.calnozo.kingsolo.xtra.ExtraActivity;

import app.game.settings.TweakSet;
import app.config.setting.BooleanSetting;

public final class CompoundCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CompoundCheckListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton btn, boolean checked) {
        switch (kind) {
            case 0: {
                SolviRio picker = (SolviRio) target;
                picker.misereChecked = btn.isChecked();
                View sel = picker.selectedIcon;
                // The selected icon's tag holds its index, so rebuilding the rows keeps the same
                // icon selected, now drawn in the new misere form.
                int idx = sel != null ? (Integer) sel.getTag() : -1;
                picker.populateRows((ViewGroup)picker.activity.findExtraView(), idx);
                // Focus moves to the apply button once the rows have been rebuilt.
                picker.applyButton.requestFocus();
                return;
            }
            case 1: {
                int id = btn.getId();
                final ExtraActivity act = (ExtraActivity) target;
                // Ids other than the four listed are ignored.
                switch (id) {
                    case R.id.cbox:
                        act.passBidding = checked;
                        break;
                    case R.id.chtFaceUp:
                        act.faceUp = checked;
                        break;
                    case R.id.chtCardPos:
                        act.cardPosition = checked;
                        break;
                    case R.id.chtTakesAll:
                        act.takesAll = checked;
                        break;
                }
                return;
            }
            case 2: {
                final BooleanSetting setting = (BooleanSetting) btn.getTag();
                final SettingsActivity act = (SettingsActivity) target;
                setting.setValue(checked);
                // Only the music shuffle setting also saves the music state right away.
                if (setting == act.settings.musicShuffle)
                    act.saveMusicState();
                // Records the button for later focus and marks the settings as changed.
                act.savedFocusId = btn.getId();
                act.settingsModified = true;
                return;
            }
            default: {
                BooleanSetting setting = (BooleanSetting) btn.getTag();
                setting.setValue(checked);
                TweaksActivity act = (TweaksActivity) target;
                int id = btn.getId();
                act.pendingFocusId = id;
                TweakSet tweaks = act.tweaks;
                // Checking faceUp hides the view whose id is tweaks.cardPos.sortOrder, and
                // unchecking it shows that view again.
                if (setting == tweaks.faceUp)
                    act.findViewById(tweaks.cardPos.sortOrder).setVisibility(checked ? View.GONE : View.VISIBLE);
                act.changed = true;
                return;
            }
        }
    }
}
