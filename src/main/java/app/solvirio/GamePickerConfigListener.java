package app.solvirio;

import android.content.res.Configuration;
import android.view.View;

import app.compat.DeviceCompat;

import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.type.GameType;

/**
 * Rebuilds the game picker after an orientation change and keeps the selected game type.
 */
public final class GamePickerConfigListener implements app.game.ui.ConfigChangeListener {
    public GamePickerConfigListener(GamePicker picker) {
        this.picker = picker;
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        boolean portrait = DeviceCompat.isPortraitConfig(config);
        GamePicker picker = this.picker;
        GameActivity activity = picker.activity;
        // The picker is rebuilt only when the orientation no longer matches the activity's
        // portrait flag.
        configChanged = (portrait != activity.portrait);

        if (configChanged) {
            // Close the picker; it is rebuilt in onStateRefresh().
            activity.removeExtraView();
            View icon = picker.selectedIcon;

            // If it was selected, the tag identifies the game:
            selectedType = (icon == null) ? null : ((GameType)icon.getTag());
        }
    }

    @Override
    public final void onStateRefresh() {
        // Rebuilds with the type saved in onConfigurationChanged.
        if (configChanged) picker.buildPicker(selectedType);
    }

    /**
     * Null when no icon was selected; buildPicker then receives null.
     */
    public GameType selectedType;
    /**
     * Not reset by onStateRefresh, so while it is true each refresh rebuilds until the next
     * configuration change.
     */
    public boolean configChanged;
    public final GamePicker picker;
}
