package com.calnozo.kingsolo.xtra;

import static org.junit.Assert.*;

import app.anim.SoundPlayer;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.extra.ui.BoardState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** evaluateHands: the hand types, the lower type winning, and the ties broken by values, flush ranks and left-over cards. */
@RunWith(RobolectricTestRunner.class)
public class EvaluateHandsTest {
    // ranks 0..7 are seven..ace; suits 0..3; 32 is the joker
    static PlayingCard c(int suit, int rank) { return PlayingCard.of(suit, rank); }
    static final PlayingCard JOKER = new PlayingCard(32);

    /**
     * Built without setup, so no lifecycle runs and only the fields evaluateHands reads are set.
     * The award is +stake when the leader's row wins, -stake when the other row wins, and 0 on a
     * tie.
     */
    ExtraActivity evaluate(PlayingCard[] row0, PlayingCard[] row1) {
        ExtraActivity a = Robolectric.buildActivity(ExtraActivity.class).get();
        a.soundPlayer = new SoundPlayer(a, 0f);
        a.tableCards = new PlayingCard[][] {row0, row1};
        a.results = new BoardState[2];
        a.leaderIndex = 0;
        a.stake = 10;
        a.evaluateHands();
        return a;
    }

    /**
     * Type numbers seen here, lower winning: five of a kind 1, flush 5, straight 6, three of a
     * kind 7, two pairs 8, pair 9, high card 10.
     */
    @Test
    public void typesAndWinner() {
        // flush (5) against straight (6): the flush wins, the leader's row, +stake
        ExtraActivity a = evaluate(new PlayingCard[] {c(1,0), c(1,2), c(1,3), c(1,5), c(1,7)},
                new PlayingCard[] {c(0,2), c(1,3), c(2,4), c(3,5), c(0,6)});
        assertEquals(5, a.results[0].type);
        assertEquals(6, a.results[1].type);
        assertEquals(0, a.winnerIndex);
        assertEquals(10, a.lastAward);
        // seriesScore starts at 0 in a new activity, so it equals this one award.
        assertEquals(10, a.seriesScore);
        // a pair and the joker make three of a kind (7); four and the joker five of a kind (1)
        a = evaluate(new PlayingCard[] {c(0,4), c(1,4), c(2,0), c(3,6), JOKER},
                new PlayingCard[] {c(0,5), c(1,5), c(2,5), c(3,5), JOKER});
        assertEquals(7, a.results[0].type);
        assertEquals(1, a.results[1].type);
        assertEquals(1, a.winnerIndex);
        // Row 1 is not the leader, so its win costs the stake.
        assertEquals(-10, a.lastAward);
    }

    @Test
    public void tiesAreBroken() {
        // two pairs each: the higher pair decides
        ExtraActivity a = evaluate(new PlayingCard[] {c(0,7), c(1,7), c(0,1), c(1,1), c(2,3)},
                new PlayingCard[] {c(2,6), c(3,6), c(2,5), c(3,5), c(0,4)});
        assertEquals(8, a.results[0].type);
        assertEquals(8, a.results[1].type);
        // Aces over eights beats kings over queens.
        assertEquals(0, a.winnerIndex);
        // same pair rank: the left-over cards decide, and the deciding cards are marked
        a = evaluate(new PlayingCard[] {c(0,3), c(1,3), c(0,7), c(1,5), c(2,0)},
                new PlayingCard[] {c(2,3), c(3,3), c(2,7), c(3,5), c(0,1)});
        assertEquals(9, a.results[0].type);
        assertEquals(1, a.winnerIndex);
        // Both rows hold a pair of tens with an ace and a queen, so the last card decides: seven
        // against eight. winningCards lists row 0's deciding card, then row 1's.
        assertArrayEquals(new PlayingCard[] {c(2,0), c(0,1)}, a.winningCards);
        // flushes: compared rank by rank
        a = evaluate(new PlayingCard[] {c(0,7), c(0,5), c(0,3), c(0,1), c(0,0)},
                new PlayingCard[] {c(1,7), c(1,5), c(1,4), c(1,1), c(1,0)});
        assertEquals(1, a.winnerIndex);
        // Ace and queen match, so the third card decides: ten against jack.
        assertArrayEquals(new PlayingCard[] {c(0,3), c(1,4)}, a.winningCards);
        // the same hand in other suits is a tie, which scores nothing
        a = evaluate(new PlayingCard[] {c(0,7), c(1,5), c(2,3), c(3,1), c(0,0)},
                new PlayingCard[] {c(1,7), c(2,5), c(3,3), c(0,1), c(1,0)});
        assertEquals(10, a.results[0].type);
        assertEquals(-1, a.winnerIndex);
        assertEquals(0, a.lastAward);
        assertNull(a.winningCards);
    }
}
