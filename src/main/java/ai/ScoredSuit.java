/*
 * Pairs a suit and its weight with the two rank lists that chooseWeighted later passes to
 * makeCard.
 */
package ai;

import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;

public final class ScoredSuit extends WeightedChoice {
    public final RankList suitRanks;
    public final RankList pileRanks;

    public ScoredSuit(Suit suit, float score, RankList playRanks, RankList heldRanks) {
        super(suit, score);
        this.suitRanks = playRanks;
        this.pileRanks = heldRanks;
    }
}
