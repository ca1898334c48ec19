/*
 * A player driven by the user. For the game type and the bid, it posts a picker to the UI thread
 * and then loops on the calling thread until a click handler stores a result. Card picks go to
 * TouchHandler.pickCard with the discard or play filter. handleInput must run first, because it
 * creates the touch handler and both pickers the other methods use. updateState keeps the touch
 * handler's stored indices valid when the hand's order flips.
 */
package app.solvirio;

import android.content.res.Resources;

import app.game.players.GameHand;
import app.game.rules.SuitContract;
import app.game.settings.Settings;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;
import app.game2.GamePhase;
import app.game2.GameState;
import app.game2.TouchKeyController;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.type.GameType;

import java.util.LinkedList;
import java.util.Timer;

/**
 * Player controlled by the user through touch, keys and pickers.
 */
public final class HumanTable extends GameHand {
    /**
     * Shows the game picker and waits until the user picks a game type.
     */
    @Override
    public final GameType getGameType(LinkedList weakBids) {
        GamePicker picker = this.picker;
        // The picker state is reset before showing, so a previous run's selection cannot end the
        // loop at once.
        picker.allowed = weakBids;
        picker.selectedType = null;
        picker.selectedIcon = null;
        GameActivity activity = picker.activity;
        // Registering configListener lets a rotation during the wait rebuild the picker with the
        // remembered selection.
        activity.configListener = picker.configListener;
        activity.runOnUiThread(picker.showTask);
        TouchKeyController options = picker.controller;
        GameType selection;

        // Wait for the user to make a selection:
        for (;;) {
            selection = picker.selectedType;
            if (selection != null) break;
            options.clearDelay();
        }
        // The listener is removed once a type is chosen, so later rotations no longer rebuild this
        // picker.
        activity.configListener = null;
        return selection;
    }

    @Override
    public final void handleInput(GameActivity activity, TableRenderer host,
            TouchKeyController ui) {
        // Recorded here so updateState can detect a later change of reversed.
        reversed = isAllowed(null);

        TouchHandler touchHandler = new TouchHandler();
        touchHandler.dragging = false;
        touchHandler.hand = null;
        touchHandler.host = host;
        touchHandler.table = this;
        touchHandler.ui = ui;
        touchHandler.layout = state;
        touchHandler.density = activity.getResources().getDisplayMetrics().scaledDensity;
        touchHandler.autoPlayEnabled = table.options.autoPlay.getBooleanValue();
        // The touch slop is 6 scaled pixels; at a density of 2 that is 12 pixels.
        touchHandler.touchSlop = (touchHandler.density * 6);
        touchHandler.timer = new Timer();
        this.touchHandler = touchHandler;

        picker = new GamePicker(activity, ui, host, table.host);
        bidPicker = new SolviRio(activity, ui, host, table.host);
    }

    @Override
    public final String getTitle(Resources res) {
        String tableName;

        // An empty player name falls back to the default-name string resource.
        if (score.name.length() <= 0) tableName = res.getString(R.string.ngDfltHmName);
        else tableName = score.name;
        return tableName;
    }

    @Override
    public final boolean isPlayable() {
        return true;
    }

    /**
     * Shows the bid picker, waits for the user's choice and stores it
     * in the contract.
     */
    @Override
    public final void applyMove(SuitContract contract) {
        SolviRio bidPicker = this.bidPicker;
        // A selectionIndex of -1 means no bid yet; the loop below ends once it is 0 or more.
        bidPicker.selectionIndex = -1;
        bidPicker.misereChecked = false;
        bidPicker.selectedIcon = null;
        GameActivity activity = bidPicker.activity;
        activity.configListener = bidPicker.configListener;
        activity.runOnUiThread(bidPicker.iconClickHandler);
        int bid;

        // Wait for the user to make a selection...
        for (;;) {
            bid = bidPicker.selectionIndex;
            if (bid >= 0) break;
            bidPicker.touchController.clearDelay();
        }
        activity.configListener = null;

        boolean misere = bidPicker.misereChecked;
        // The chosen bid index is stored as the contract's suit, together with the misère flag.
        contract.suit = bid;
        contract.misere = misere;
    }

    @Override
    public final int getCapacity(int givingUpD) {
        // givingUpD is the auto-play threshold: with auto-play on, a discard whose legal count is
        // at most this value returns at once.
        return touchHandler.pickCard(table.getPileFor(GamePhase.DISCARD), givingUpD);
    }

    @Override
    public final int getCount() {
        // With a threshold of 1, a play with a single legal card is returned at once when
        // auto-play is on.
        return touchHandler.pickCard(table.getPileFor(GamePhase.PLAY), 1);
    }

    @Override
    public final void updateState() {
        // reversed is captured before super.updateState, which may change it.
        boolean oldReversed = reversed;
        super.updateState();
        TouchHandler touchHandler = this.touchHandler;
        Settings options = table.options;
        boolean newReversed = reversed;

        // The lock is the touch handler's own, shared with pickCard and the touch and key
        // callbacks that read these fields.
        synchronized (touchHandler) {
            touchHandler.autoPlayEnabled = options.autoPlay.getBooleanValue();
            // Only runs while a pick is in progress, which is when hand and legalIndices are set.
            if ((touchHandler.hand != null) && (touchHandler.legalIndices != null)) {
                if (oldReversed != newReversed) {
                    // The hand's order changed: remap the stored card indices.
                    touchHandler.legalIndices = GameHand.filterIndices(
                        touchHandler.handIndices = touchHandler.table.getCards(), touchHandler.hand);

                    HumanTable table = touchHandler.table;
                    PlayingCard prevCard, selectedCard;
                    int index;
                    index = touchHandler.previousIndex;

                    if (index < 0) {
                        index = -1;
                    } else {
                        // Example: previousIndex 2 under the old order names a card; its index
                        // under the new order replaces it, or -1 if that card is no longer found.
                        prevCard = table.cardAt(index, oldReversed);
                        if (prevCard != null) index = table.indexOfCard(prevCard, newReversed);
                        else index = -1;
                    }
                    touchHandler.previousIndex = index;

                    index = touchHandler.selectedIndex;
                    if (index < 0) {
                        index = -1;
                    } else {
                        selectedCard = table.cardAt(index, oldReversed);
                        if (selectedCard != null) index = table.indexOfCard(selectedCard, newReversed);
                        else index = -1;
                    }
                    touchHandler.selectedIndex = index;
                }

                // If auto-play was switched on during a pick and few enough cards are legal, the
                // first legal card is selected and confirmed.
                if (touchHandler.autoPlayEnabled && (touchHandler.legalIndices.size() <= touchHandler.threshold)) {
                    touchHandler.selectedIndex = ((Integer)touchHandler.legalIndices.get(0)).intValue();
                    touchHandler.selectHighlighted();
                }
            }
        }
    }

    /**
     * Builds this player from an existing GameHand.
     */
    public HumanTable(GameHand oldPlayer) {
        super(oldPlayer);
    }

    public HumanTable(String name, GameState state, PileLayout layout) {
        super(name, state, layout);
    }

    public GamePicker picker;
    public TouchHandler touchHandler;
    public SolviRio bidPicker;
}
