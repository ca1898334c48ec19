/*
 * Keeps the award picker across orientation changes. onConfigurationChanged detects a flip,
 * removes the picker's view and stores the selected icon index, and the following onStateRefresh
 * reopens the picker at that index only if the flag set by that change is true.
 */
package app.solvirio;

import android.content.res.Configuration;
import android.view.View;

import com.calnozo.kingsolo.game.GameActivity;

import app.compat.DeviceCompat;
import app.game.ui.ConfigChangeListener;

public final class AwardPickerConfigListener implements ConfigChangeListener {
    public final SolviRio picker;
    public int savedIconIndex;
    public boolean orientationChanged;

    public AwardPickerConfigListener(SolviRio picker) {
        this.picker = picker;
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        boolean portrait = DeviceCompat.isPortraitConfig(config);
        GameActivity act = picker.activity;
        // An orientation change is detected by comparing the new portrait state with the activity's.
        this.orientationChanged = portrait != act.portrait;
        if (!orientationChanged) return;
        act.removeExtraView();
        View sel = picker.selectedIcon;
        // The tag is the icon's position set in populateRows; -1 records that nothing was
        // selected.
        savedIconIndex = sel == null ? -1 : ((Integer)sel.getTag()).intValue();
    }

    @Override
    public final void onStateRefresh() {
        if (orientationChanged) {
            this.picker.show(savedIconIndex);
        }
    }
}
