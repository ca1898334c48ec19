package com.calnozo.kingsolo.extra.ui;

import com.calnozo.kingsolo.data.PlayingCard;

import java.util.List;

/**
 * The cards of one rank in a row. Sorting puts the largest group first, and groups of the same
 * size by higher rank.
 */
public final class RankedHand implements Comparable<RankedHand> {
    public int rank;
    public List<PlayingCard> cards;

    @Override
    public final int compareTo(RankedHand other) {
        // Larger groups sort first; for example, a pair comes before a single. Groups of equal
        // size put the higher rank first.
        int diff = other.cards.size() - cards.size();
        return (diff != 0) ? diff : (other.rank - rank);
    }
}
