/*
 * Handles clicks in the bid picker. Action 0 moves the highlight to the tapped icon. Any other
 * action turns the highlighted icon's tag into selectionIndex and closes the picker, which ends
 * the wait loop in HumanTable.applyMove.
 */
package app.solvirio;

import android.view.View;
import android.widget.ImageView;

import app.game.config.DeckConstants;

/**
 * Click handler for the bid picker's icons (action 0) and its apply button.
 */
public final class BidClickListener implements View.OnClickListener {
    public BidClickListener(SolviRio bidPicker, int action) {
        this.action = action;
        this.bidPicker = bidPicker;
    }

    @Override
    public final void onClick(View button) {
        SolviRio bidPicker = this.bidPicker;
        switch (action) {
        case 0:
            ImageView selectedIcon = bidPicker.selectedIcon;
            // The first pick reveals the apply button; later picks dim the previously highlighted
            // icon instead.
            if (selectedIcon == null) bidPicker.applyButton.setVisibility(View.VISIBLE);
            else selectedIcon.setColorFilter(DeckConstants.lightFilter);
            ImageView newIcon = (ImageView)button;
            int suitMask = DeckConstants.suitCount;
            newIcon.setColorFilter(null);
            bidPicker.selectedIcon = newIcon;
            (bidPicker.compactLayout ? bidPicker.applyButton : bidPicker.misereBox).requestFocus();
            break;

        default:
            // Apply only when an icon is selected:
            if ((selectedIcon = bidPicker.selectedIcon) != null) {
                bidPicker.selectionIndex = ((Integer)selectedIcon.getTag()).intValue();
                // The last icon maps to the previous index with misère set:
                int selectionIndex;
                // Example: a tag equal to MAX_ICONS is stored as MAX_ICONS - 1 with misereChecked
                // set true.
                if ((selectionIndex = bidPicker.selectionIndex) == SolviRio.MAX_ICONS) {
                    bidPicker.selectionIndex = selectionIndex - 1;
                    bidPicker.misereChecked = true;
                }

                // The picker is closed first, and then pauseMessages is called on the touch
                // controller.
                bidPicker.activity.removeExtraView();
                bidPicker.touchController.pauseMessages();
            }
            break;
        }
    }

    public final int action;
    public final SolviRio bidPicker;
}
