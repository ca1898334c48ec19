/*
 * Builds the award picker panel shown over the game screen. show inflates the layout, sets up the
 * misere check box and apply button, fills the icon rows and attaches the panel as the activity's
 * extra view. The listeners made in the constructor all hold this instance, and populateRows runs
 * again from the misere listener and from show after rotation, resetting selectedIcon each time.
 * misereChecked lasts between showings, so the box and badges return in the same state.
 */
package app.solvirio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.type.GameType;

import app.game.MiscTask;
import app.game.config.DeckConstants;
import app.game.settings.TweakSet;
import app.game.view.TableRenderer;
import app.game2.TouchKeyController;

public final class SolviRio {
    public final GameActivity activity;
    public final TouchKeyController touchController;
    public final TableRenderer renderer;
    public final MiscTask iconClickHandler;
    public final BidClickListener iconTapListener;
    public final CompoundCheckListener misereListener;
    public final BidClickListener applyListener;
    public final AwardPickerConfigListener configListener;
    public boolean misereChecked;
    public final boolean compactLayout;
    public View applyButton;
    public int selectionIndex;
    public ImageView selectedIcon;
    public CheckBox misereBox;

    /**
     * Index of the extra icon, which exists only when compactLayout adds one to the icon count.
     */
    public static final int MAX_ICONS = DeckConstants.suitCount + 1;

    public SolviRio(GameActivity act, TouchKeyController touchKey, TableRenderer renderer, TweakSet tweaks) {
        final MiscTask task = new MiscTask(5, this);
        this.iconClickHandler = task;
        final BidClickListener listener = new BidClickListener(this, 0);
        this.iconTapListener = listener;
        final CompoundCheckListener checkListener = new CompoundCheckListener(0, this);
        this.misereListener = checkListener;
        final BidClickListener applyListener = new BidClickListener(this, 1);
        this.applyListener = applyListener;
        this.configListener = new AwardPickerConfigListener(this);
        this.activity = act;
        this.touchController = touchKey;
        this.renderer = renderer;
        // Read once here, so the misrNt tweak decides for the life of this picker whether the
        // misere box is hidden and the extra misere icon is added.
        this.compactLayout = tweaks.misrNt.getBooleanValue();
    }

    public final void show(int selectedIndex) {
        final ViewGroup view = (ViewGroup) activity.inflateLayout(R.layout.pick_aw);
        final ImageView logo = (ImageView) view.findViewById(R.id.app_logo);
        final int bitmapId = GameType.AWARD1.getIconResId();
        logo.setImageBitmap(renderer.createIconBitmap(bitmapId, false));
        misereBox = (CheckBox) view.findViewById(R.id.misere);
        if (compactLayout) {
            misereBox.setVisibility(View.GONE);
        } else {
            final Resources res = activity.getResources();
            // Each show inflates a fresh box, so the extra left padding is added once rather than
            // piling up.
            final int padding = res.getDimensionPixelSize(R.dimen.extraCbPad);
            final int left = misereBox.getPaddingLeft() + padding;
            misereBox.setPadding(left, misereBox.getPaddingTop(),
                    misereBox.getPaddingRight(), misereBox.getPaddingBottom());
            // The saved state is set before the listener is attached, so restoring it does not
            // trigger a rebuild.
            misereBox.setChecked(misereChecked);
            misereBox.setOnCheckedChangeListener(misereListener);
        }
        // applyButton must be assigned before populateRows runs, because populateRows sets its
        // visibility.
        this.applyButton = view.findViewById(R.id.apply);
        applyButton.setOnClickListener(applyListener);
        final ImageView iconView = populateRows(view, selectedIndex);
        activity.attachExtraView(view, false);
        // Focus goes to the first icon, not to the selected one.
        if (iconView != null) {
            iconView.requestFocus();
        }
    }

    public final ImageView populateRows(ViewGroup view, int selectedIndex) {
        // For example, with a suitCount of 4 there are 5 icons, or 6 in compact layout. A second
        // row splits 6 icons as 3 and 3, and 5 icons as 2 and 3, since 5>>1 is 2.
        int total = DeckConstants.suitCount + 1;
        if (compactLayout) total++;
        final ViewGroup firstRow = view.findViewById(R.id.row1);
        firstRow.removeAllViews();
        // Clearing both rows first lets populateRows run repeatedly without duplicating icons.
        firstRow.removeAllViewsInLayout();
        final ViewGroup secondRow = view.findViewById(R.id.row2);
        int splitPoint = total;
        if (secondRow != null) {
            // Two-row layout: split the icons evenly
            splitPoint >>= 1;
            secondRow.removeAllViews();
            secondRow.removeAllViewsInLayout();
        }
        final LayoutInflater inflater = activity.getLayoutInflater();
        ColorMatrixColorFilter filter;
        int mode = 0;
        // Reset so that a selectedIndex matching no icon, such as -1, leaves nothing selected.
        selectedIcon = null;
        ImageView firstChild = null;
        boolean misere = misereChecked;
        for (int i = 0; i < total; i++) {
            final ViewGroup row = (i < splitPoint) ? firstRow : secondRow;
            ImageView icon = (ImageView) inflater.inflate(R.layout.pick_icn, row, false);
            if (firstChild == null) {
                firstChild = icon;
            }
            icon.setOnClickListener(iconTapListener);
            // Unselected icons are dimmed with the light filter; the selected one gets no filter.
            if (i != selectedIndex) {
                filter = DeckConstants.lightFilter;
            } else {
                mode = DeckConstants.suitCount;
                filter = null;
                selectedIcon = icon;
            }
            // misere starts from misereChecked, so the check box decides the form of every
            // ordinary badge.
            int badge = i;
            // The extra icon shows the last badge in its misere form
            if (i == MAX_ICONS) {
                badge = DeckConstants.suitCount;
                misere = true;
            }
            Bitmap badgeBitmap = renderer.createPlayerBadge(badge, misere, false);
            icon.setImageBitmap(badgeBitmap);
            icon.setColorFilter(filter);
            // The tag holds the icon's index, which the config and check listeners read back as
            // the selection.
            icon.setTag(i);
            row.addView(icon);
        }
        // The apply button is shown (0 is VISIBLE) only when an icon is selected and is otherwise
        // removed (8 is GONE).
        applyButton.setVisibility(selectedIcon == null ? 8 : 0);
        return firstChild;
    }

}
