package app.game.rules;

import static org.junit.Assert.*;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.Suit;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import app.game.players.GameHand;
import app.game.settings.TweakSet;
import app.game.view.PileLayout;
import app.game2.GameState;

import static com.calnozo.kingsolo.data.Rank.*;
import static com.calnozo.kingsolo.data.Suit.*;

/** The contracts built by GameType.createRule judge tricks, plays, discards and points. */
@RunWith(RobolectricTestRunner.class)
public class ContractRulesTest {
    /**
     * A fresh TweakSet per test; each test sets its tweaks before creating the rule it checks.
     */
    private TweakSet tweaks;
    private GameHand hand;

    @Before
    public void setUp() {
        tweaks = new TweakSet();
        GameState game = new GameState(tweaks, null, 0);
        hand = game.createPlayer(PlayerType.SMART, PlayerType.SMART, "P", PileLayout.DEFAULT_PILE);
    }

    /**
     * Takes rank then suit, the reverse of PlayingCard.of.
     */
    private static PlayingCard c(Rank r, Suit s) {
        return PlayingCard.of(s, r);
    }

    /**
     * A mutable trick in play order; index 0 is the lead.
     */
    private static ArrayList<PlayingCard> trick(PlayingCard... cards) {
        return new ArrayList<PlayingCard>(Arrays.asList(cards));
    }

    private void hold(PlayingCard... cards) {
        for (PlayingCard card : cards) hand.addCard(card);
    }

    /**
     * AWARD1's rule is a SuitContract; suit is a Suit ordinal or Suit.noTrumpIndex.
     */
    private SuitContract award(int suit, boolean misere) {
        SuitContract rule = (SuitContract) GameType.AWARD1.createRule(tweaks);
        rule.suit = suit;
        rule.misere = misere;
        return rule;
    }

    @Test
    public void trickWinner() {
        Contract plain = GameType.NOHEARTS.createRule(tweaks);
        // Only the led suit wins; an empty trick has no winner.
        assertEquals(2, plain.findWinnerIndex(trick(c(SEVEN, CLUBS), c(ACE, HEARTS), c(NINE, CLUBS))));
        assertEquals(-1, plain.findWinnerIndex(trick()));
        // A trump beats the led suit; in a misère the lowest card wins; no trump has no trump.
        assertEquals(1, award(HEARTS.ordinal(), false).findWinnerIndex(trick(c(ACE, CLUBS), c(SEVEN, HEARTS), c(KING, CLUBS))));
        // The seven of clubs at 1 undercuts the led eight; the off-suit seven of hearts does not
        // count.
        assertEquals(1, award(Suit.noTrumpIndex, true).findWinnerIndex(trick(c(EIGHT, CLUBS), c(SEVEN, CLUBS), c(SEVEN, HEARTS))));
        // The off-suit ace of hearts cannot win without trumps, so the eight of clubs at 0 wins.
        assertEquals(0, award(Suit.noTrumpIndex, false).findWinnerIndex(trick(c(EIGHT, CLUBS), c(SEVEN, CLUBS), c(ACE, HEARTS))));
    }

    @Test
    public void legalPlays() {
        // The hand holds no diamonds, so a diamond lead tests a void hand.
        hold(c(TEN, CLUBS), c(KING, HEARTS), c(SEVEN, SPADES));
        Contract queens = GameType.NOQUEENS.createRule(tweaks);
        // Suit must be followed; void in the led suit, anything goes.
        assertTrue(queens.canPlay(hand, trick(c(ACE, CLUBS)), c(TEN, CLUBS)));
        assertFalse(queens.canPlay(hand, trick(c(ACE, CLUBS)), c(SEVEN, SPADES)));
        assertTrue(queens.canPlay(hand, trick(c(ACE, DIAMONDS)), c(SEVEN, SPADES)));
        // Without the broken-hearts tweak a heart may be led at once; with it, not before one was
        // played while other suits are held.
        assertTrue(GameType.NOHEARTS.createRule(tweaks).canPlay(hand, trick(), c(KING, HEARTS)));
        tweaks.brokenHeart.setValue(true);
        HeartsContract hearts = (HeartsContract) GameType.NOHEARTS.createRule(tweaks);
        assertFalse(hearts.canPlay(hand, trick(), c(KING, HEARTS)));
        assertTrue(hearts.canPlay(hand, trick(), c(TEN, CLUBS)));
        // Setting heartPlayed stands for a heart having already been played.
        hearts.heartPlayed = true;
        assertTrue(hearts.canPlay(hand, trick(), c(KING, HEARTS)));
        // Void in a non-heart led suit, the king of hearts must be played.
        Contract king = GameType.NOKING.createRule(tweaks);
        assertFalse(king.canPlay(hand, trick(c(ACE, DIAMONDS)), c(SEVEN, SPADES)));
        assertTrue(king.canPlay(hand, trick(c(ACE, DIAMONDS)), c(KING, HEARTS)));
        // In a trump game a void hand must trump, unless the trump option is on.
        assertFalse(award(HEARTS.ordinal(), false).canPlay(hand, trick(c(ACE, DIAMONDS)), c(SEVEN, SPADES)));
        assertTrue(award(Suit.noTrumpIndex, false).canPlay(hand, trick(c(ACE, DIAMONDS)), c(SEVEN, SPADES)));
        tweaks.trumpOption.setValue(true);
        assertTrue(award(HEARTS.ordinal(), false).canPlay(hand, trick(c(ACE, DIAMONDS)), c(SEVEN, SPADES)));
        // With the broken-trump tweak a trump is led only after one was played or when nothing else is left.
        tweaks.brokenTrump.setValue(true);
        SuitContract broken = award(HEARTS.ordinal(), false);
        assertFalse(broken.canPlay(hand, trick(), c(KING, HEARTS)));
        // Claiming a trump card returns true, and trumps may be led afterwards.
        assertTrue(broken.claimBonus(c(SEVEN, HEARTS)));
        assertTrue(broken.canPlay(hand, trick(), c(KING, HEARTS)));
    }

    @Test
    public void legalDiscards() {
        assertFalse(GameType.NOKING.createRule(tweaks).isDiscardable(c(KING, HEARTS)));
        assertTrue(GameType.NOKING.createRule(tweaks).isDiscardable(c(SEVEN, HEARTS)));
        // Penalty cards stay in the hand; in a trick game any card may go.
        assertFalse(GameType.NOHEARTS.createRule(tweaks).isDiscardable(c(SEVEN, HEARTS)));
        assertFalse(GameType.NOQUEENS.createRule(tweaks).isDiscardable(c(QUEEN, CLUBS)));
        assertTrue(GameType.NOQUEENS.createRule(tweaks).isDiscardable(c(KING, HEARTS)));
        assertTrue(GameType.NOTRICKS.createRule(tweaks).isDiscardable(c(KING, HEARTS)));
        // With the broken-hearts tweak no heart may be dropped in the king-of-hearts game.
        tweaks.brokenHeart.setValue(true);
        assertFalse(GameType.NOKING.createRule(tweaks).isDiscardable(c(SEVEN, HEARTS)));
        assertTrue(GameType.NOKING.createRule(tweaks).isDiscardable(c(SEVEN, CLUBS)));
    }

    @Test
    public void points() {
        // This trick holds one heart, one queen, one jack, no king of hearts, and counts as one
        // trick.
        ArrayList<PlayingCard> taken = trick(c(QUEEN, HEARTS), c(JACK, SPADES), c(KING, CLUBS));
        assertEquals(1, GameType.NOHEARTS.createRule(tweaks).collectCards(0, taken, hand));
        // Given a hand, collectCards also adds the taken cards to its cardIds.
        assertTrue(hand.cardIds.contains(c(QUEEN, HEARTS)));
        assertEquals(1, GameType.NOQUEENS.createRule(tweaks).collectCards(0, taken, null));
        assertEquals(1, GameType.NOJACKS.createRule(tweaks).collectCards(0, taken, null));
        assertEquals(0, GameType.NOKING.createRule(tweaks).collectCards(0, taken, null));
        assertEquals(1, GameType.NOTRICKS.createRule(tweaks).collectCards(0, taken, null));
        // Only the last two tricks count in the no-last game.
        assertEquals(0, GameType.NOLAST.createRule(tweaks).collectCards(7, taken, null));
        assertEquals(1, GameType.NOLAST.createRule(tweaks).collectCards(8, taken, null));
        tweaks.kingsBoys.setValue(true);
        // With kingsBoys the king of clubs counts besides the jack of spades, giving 2.
        assertEquals(2, GameType.NOBOYS.createRule(tweaks).collectCards(0, taken, null));
        // Each game's points are the penalty cards (or tricks) to be taken in a deal.
        int[] expected = {10, 8, 8, 4, 4, 4, 2, 1, 10, 10};
        for (GameType type : GameType.values())
            assertEquals(type.name(), expected[type.ordinal()], type.createRule(tweaks).points);
    }
}
