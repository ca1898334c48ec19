/*
 * Handles clicks in the game picker. Action 0 highlights the tapped type icon and shows its title
 * and description. Any other action stores the highlighted icon's GameType as selectedType, which
 * ends HumanTable.getGameType's wait, and closes the picker.
 */
package app.solvirio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.game.config.DeckConstants;

import com.calnozo.kingsolo.game.type.GameType;

public final class PickerClickListener implements View.OnClickListener {
    public PickerClickListener(GamePicker picker, int action) {
        this.action = action;
        this.picker = picker;
    }

    @Override
    public final void onClick(View button) {
        GamePicker picker = this.picker;
        switch (action) {
        case 0: // Type Selection
            ImageView oldIcon = picker.selectedIcon;
            // The previous highlight is dimmed back to the light filter before the new icon is
            // lit.
            if (oldIcon != null) oldIcon.setColorFilter(DeckConstants.lightFilter);

            ImageView newIcon = (ImageView)button;
            int suitMask = DeckConstants.suitCount;
            newIcon.setColorFilter(null);
            picker.selectedIcon = newIcon;
            // The listener keeps no view reference, so the picker's top view is looked up again
            // here.
            ViewGroup topView = (ViewGroup)picker.activity.findExtraView();
            picker.showTypeInfo(topView, (GameType)button.getTag());
            picker.applyButton.requestFocus();
            break;

        default: // Apply Button
            // Apply only when an icon is selected:
            if ((oldIcon = picker.selectedIcon) != null) {
                picker.selectedType = (GameType)oldIcon.getTag();
                picker.activity.removeExtraView();
                picker.controller.pauseMessages();
            }
            break;
        }
    }

    public final int action;
    public final GamePicker picker;
}
