package app.game2;

import app.game.rules.Contract;

import com.calnozo.kingsolo.data.PlayingCard;

/**
 * Selects cards that fit the pending contract, either for discarding or for playing.
 */
public final class CardFilter {
    /**
     * {@code 0} to accept cards that may be discarded,
     * any other value to accept cards that may be played.
     */
    public final int mode;

    /**
     * Current game state, to be read by the implementation.
     */
    public final GameState game;

    public CardFilter(GameState gs, int mode) {
        this.mode = mode;
        game = gs;
    }

    public final boolean accepts(PlayingCard card) {
        switch (mode) {
            default:
                final Contract gctr = game.pendingEvent;
                // Any non-zero mode checks whether the card may be played by the dealer's hand
                // against the discard pile; with no pending contract nothing is accepted.
                return gctr != null && gctr.canPlay(game.players[game.dealer], game.discardPile, card);

            case 0:
                final Contract pending = game.pendingEvent;
                return pending != null && pending.isDiscardable(card);
        }
    }

} // end class CardFilter
