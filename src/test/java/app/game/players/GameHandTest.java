package app.game.players;

import static org.junit.Assert.*;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.hand.PlayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.game.settings.TweakSet;
import app.game.view.PileLayout;
import app.game2.GameState;

/** The card at a position of the shown hand is the card that cardAt picks and removeAt plays, in either order. */
@RunWith(RobolectricTestRunner.class)
public class GameHandTest {
    @Test
    public void shownOrderIsPickedOrder() {
        GameState game = new GameState(new TweakSet(), null, 0);
        GameHand hand = game.createPlayer(PlayerType.SMART, PlayerType.SMART, "P", PileLayout.DEFAULT_PILE);
        // Seven cards added out of suit and rank order, so the shown order differs from insertion
        // order.
        for (int id : new int[] {3, 0, 7, 12, 30, 25, 24}) hand.addCard(new PlayingCard(id));
        // In both orders, the shown list, cardAt and indexOfCard must agree position by position.
        for (boolean reversed : new boolean[] {false, true}) {
            hand.reversed = reversed;
            ArrayList shown = hand.getCards();
            assertEquals(7, shown.size());
            PlayingCard first = (PlayingCard) shown.get(0);
            // Suits in order; within a suit the ranks rise, or fall when reversed.
            assertEquals(reversed ? 7 : 0, first.getIndex());
            for (int i = 0; i < shown.size(); i++) {
                assertEquals(shown.get(i), hand.cardAt(i, reversed));
                assertEquals(i, hand.indexOfCard((PlayingCard) shown.get(i), reversed));
            }
        }
        // The loop left reversed true, and shown is taken before removeAt, so shown.get(5) is the
        // card removed.
        ArrayList shown = hand.getCards();
        hand.removeAt(5);
        // Once removed, the card must no longer be found.
        assertEquals(-1, hand.indexOfCard((PlayingCard) shown.get(5), true));
        assertEquals(6, hand.getCards().size());
    }
}
