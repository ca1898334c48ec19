/*
 * Builds the game-type picker. buildPicker inflates the layout and fills two table rows with one
 * icon per type. Types outside allowed are dimmed and disabled, and the current type is
 * highlighted with its info shown. Clicks go to the two PickerClickListeners, and the apply
 * listener's write of selectedType is what the player thread waits for. HumanTable sets allowed
 * before running showTask, and configListener rebuilds the picker with the remembered type after a
 * rotation.
 */
package app.solvirio;

import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import app.compat.CompatHelper;
import app.game.MiscTask;
import app.game.config.DeckConstants;
import app.game.settings.TweakSet;
import app.game.view.TableRenderer;
import app.game2.TouchKeyController;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.type.GameType;

import java.util.Collection;

/**
 * Shows the available game types as a grid of icons. Picking an icon
 * shows its title and description, and the apply button confirms it.
 */
public final class GamePicker {
    public GamePicker(GameActivity activity, TouchKeyController controller,
            TableRenderer tableView, TweakSet settings) {
        this.activity = activity;
        this.controller = controller;
        this.tableView = tableView;
        // This setting chooses between boysGames and kingsGames in buildPicker.
        this.hasAltTypes = settings.kingsBoys.getBooleanValue();
        this.resources = activity.getResources();
        this.inflater = activity.getLayoutInflater();
    }

    public final void buildPicker(GameType current) {
        GameActivity activity = this.activity;
        ViewGroup topView = (ViewGroup)activity.inflateLayout(R.layout.pick_gm);
        // applyButton must be assigned before showTypeInfo runs, since showTypeInfo sets its
        // visibility.
        applyButton = topView.findViewById(R.id.apply);
        applyButton.setOnClickListener(applyClickListener);

        GameType[] types = (hasAltTypes ? GameType.boysGames : GameType.kingsGames);
        View firstEnabledIcon = null;
        ImageView icon;
        int index = 0;
        GameType type;
        boolean baseGame;

        // Each of the two rows holds half the types; with 10 types, each row gets 5 icons.
        int typeLen = types.length >>> 1;
        // With no current type, the prompt text is shown and the title and apply button stay
        // hidden.
        if (current == null) showTypeInfo(topView, null);

        for (int row = 0; row < 2; row++) {
            TableRow bidRow = (TableRow)topView.findViewById(ROW_IDS[row]);
            for (int col = 0; col < typeLen; col++) {
                icon = (ImageView)inflater.inflate(R.layout.pick_icn, bidRow, false);
                // Icons are filled row by row, so the second row starts at types[typeLen].
                int b = index++;
                type = types[b];
                ColorMatrixColorFilter filter;

                // allowed must be set before this runs; a type missing from it keeps the dark
                // filter and gets no click listener.
                if (!allowed.contains(type)) {
                    filter = DeckConstants.darkFilter;
                    icon.setEnabled(false);
                } else {
                    if (firstEnabledIcon == null) firstEnabledIcon = icon;
                    View.OnClickListener clickListener = typeClickListener;
                    icon.setOnClickListener(clickListener);

                    // The current type is matched by reference; its icon shows unfiltered, while
                    // other allowed icons use the light filter.
                    if (current == type) {
                        int suitMask = DeckConstants.suitCount;
                        selectedIcon = icon;
                        showTypeInfo(topView, type);
                        filter = null;
                    } else {
                        filter = DeckConstants.lightFilter;
                    }
                }

                baseGame = type.isBaseGame();
                int iconId = type.getIconResId();
                icon.setImageBitmap(tableView.createIconBitmap(iconId, baseGame));
                icon.setColorFilter(filter);
                // The GameType tag is what the apply and config listeners read back.
                icon.setTag(type);
                bidRow.addView(icon);
            }
        }
        activity.attachExtraView(topView, false);
        // Focus lands on the first allowed icon in row order, if there is one.
        if (firstEnabledIcon != null) firstEnabledIcon.requestFocus();
    }

    public final void showTypeInfo(ViewGroup topView, GameType type) {
        int titleId;
        int textColorId;
        int descrId;

        if (type == null) {
            descrId = R.string.pickSelGame;
            // A titleId of -1 is the marker that hides both the title and the apply button below.
            titleId = -1;
            textColorId = R.color.pickPrompt;
        } else {
            boolean penalty = type.isBaseGame();
            // Base games use the penalty color; all other types use the award color.
            textColorId = (penalty ? R.color.pickPenlty : R.color.pickAward);
            descrId = type.getDescrResId();
            titleId = type.getTitleResId();
        }

        @SuppressWarnings("deprecation")
        int textColor = CompatHelper.resolveColor(resources, textColorId);
        TextView title = (TextView)topView.findViewById(R.id.title);
        int visibility = (titleId < 0) ? View.GONE : View.VISIBLE;
        title.setVisibility(visibility);
        applyButton.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            title.setText(titleId);
            title.setTextColor(textColor);
        }

        TextView descr = (TextView)topView.findViewById(R.id.descr);
        descr.setTextColor(textColor);
        descr.setText(descrId);
    }

    /**
     * Set by HumanTable.getGameType before the picker is shown.
     */
    public Collection allowed;
    /**
     * Polled by the waiting player thread; a non-null value ends its wait.
     */
    public GameType selectedType;
    public ImageView selectedIcon;
    public final boolean hasAltTypes;

    public View applyButton;
    public final Resources resources;
    public final GameActivity activity;
    public final LayoutInflater inflater;
    public final TouchKeyController controller;
    public final MiscTask showTask = new MiscTask(4, this); // Used to show picker...
    public final GamePickerConfigListener configListener = new GamePickerConfigListener(this);
    public final PickerClickListener typeClickListener =
        new PickerClickListener(this, 0), applyClickListener =
        new PickerClickListener(this, 1);

    public static final int[] ROW_IDS = { R.id.row1, R.id.row2 };
    public final TableRenderer tableView; // View for the table...
}
