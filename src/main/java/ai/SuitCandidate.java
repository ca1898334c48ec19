package ai;

import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;

/**
 * Weighted choice of a suit to play, with the player's ranks in it and the ranks still out.
 */
public final class SuitCandidate extends WeightedChoice {
    public final Suit suit;
    public final RankList hand;
    public final RankList pile;

    public SuitCandidate(Suit suit, float weight, RankList hand, RankList pile) {
        super(suit, weight);
        this.suit = suit;
        this.hand = hand;
        this.pile = pile;
    }
}
