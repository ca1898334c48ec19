package com.calnozo.kingsolo.extra;

import app.compat.CompatHelper;
import app.game.config.DeckConstants;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.extra.ui.BoardState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Ranks that break a tie between two rows of the same hand type, highest first, each with the card
 * that holds it. The joker's rank in a flush has no card (null).
 */
public final class SuitCandidate {
    public int[] ranks;
    public PlayingCard[] cards;

    /**
     * The ranks of a flush, from its values.
     */
    public static SuitCandidate ranking(BoardState state) {
        SuitCandidate result = new SuitCandidate();
        // Shares the state's values array rather than a copy, so changing one changes the other.
        int[] ranks = result.ranks = state.values;
        result.cards = new PlayingCard[ranks.length];
        for (int i=0; i<ranks.length; ++i) {
            for (PlayingCard card : state.cards) {
                // There is no break, so when two cards share a rank the last one in state.cards
                // wins. A rank with no match keeps null.
                if (card.getRankIndex() == ranks[i]) result.cards[i] = card;
            }
        }
        return result;
    }

    /**
     * The cards of a row that are not part of its hand, highest first. The joker always belongs to
     * the hand, so it is never left over.
     */
    public static SuitCandidate leftover(PlayingCard[] hand, PlayingCard[] used) {
        ArrayList<PlayingCard> rest = new ArrayList<PlayingCard>(5);
        for (PlayingCard card : hand) {
            // Ids from cardCount up are skipped, which keeps the joker out; membership in used is
            // checked by index lookup.
            if ((card.getIndex() < DeckConstants.cardCount) && (CompatHelper.indexOfObject(used, card) < 0)) rest.add(card);
        }
        Collections.sort(rest, new Comparator<PlayingCard>() {
            @Override
            public int compare(PlayingCard a, PlayingCard b) {
                // Sorts by descending rank; rank indexes are small, so the subtraction cannot
                // overflow.
                return b.getRankIndex() - a.getRankIndex();
            }
        });
        SuitCandidate result = new SuitCandidate();
        result.cards = rest.toArray(new PlayingCard[rest.size()]);
        result.ranks = new int[result.cards.length];
        for (int i=0; i<result.ranks.length; ++i) {
            result.ranks[i] = result.cards[i].getRankIndex();
        }
        return result;
    }

    /**
     * Positive when a is higher, negative when b is, 0 for a tie. At the first rank that differs,
     * the card of a and then the card of b are added to trump.
     */
    public static int compare(SuitCandidate a, SuitCandidate b, ArrayList<PlayingCard> trump) {
        // Only the shorter length is compared, so equal prefixes give 0 whatever extra ranks
        // follow.
        int count = Math.min(a.ranks.length, b.ranks.length);
        for (int i=0; i<count; ++i) {
            int diff = a.ranks[i] - b.ranks[i];
            if (diff != 0) {
                // At the joker's rank of a flush this adds null to trump.
                trump.add(a.cards[i]);
                trump.add(b.cards[i]);
                return diff;
            }
        }
        return 0;
    }
}
