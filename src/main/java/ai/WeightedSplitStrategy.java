/*
 * Chooses plays by splitting held suits into safe, risky and closed candidates according to
 * lowerRankChance. Safe suits, with chance at most 0.5, are weighted by how little of that chance
 * falls on each card. Risky suits are weighted by how much the chance drops when the rank at index
 * 0 is removed. nonFree then chooses between a free pick from the safe suits and a capped pick
 * from the risky ones, with closed suits as the last resort. canWinTrick agrees to try winning
 * only after a random draw and three odds thresholds all pass.
 */
package ai;

import app.game.config.DeckConstants;
import app.game.rules.Contract;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class WeightedSplitStrategy extends BaseStrategy {
    public WeightedSplitStrategy(Contract contract, AiPlayer player) {
        super(contract, player);
    }

    @Override
    public final PlayingCard pickPlay(final int trickCount) {
        float[] warr = new float[DeckConstants.suitCount];
        List<ScoredSuit> candidates = new ArrayList<>(DeckConstants.suitCount);
        List<ScoredSuit> zeroedCandidates = new ArrayList<>(DeckConstants.suitCount);
        List<ScoredSuit> safeCandidates = new ArrayList<>(DeckConstants.suitCount);

        float hasProb = 0;
        int full;
        int nz = 0;

        for (Suit suit : Suit.values()) {
            int j = suit.ordinal();
            RankList cards = player.suitPiles[j];
            int n_a = player.countNeighborsWithSuit(suit);
            RankList covered = player.getPileView(j);

            // full is 1 when nothing is covered or the neighbour count reaches playersPerDeal - 1.
            full = covered.isEmpty() || n_a >= DeckConstants.playersPerDeal - 1 ? 1 : 0;
            if (cards.isEmpty()) {
                nz += 1 - full;    // count open suits we hold no cards in
                continue;
            }
            if (full == 1) {
                zeroedCandidates.add(new ScoredSuit(suit, 1e-10F, cards, covered));
                continue;
            }

            float uncovered = CardOdds.lowerRankChance(n_a, cards, covered, covered.size());
            // warr holds each risky or safe suit's chance for the rank cap below; suits skipped
            // keep 0.
            warr[j] = uncovered;
            if (uncovered <= 0.5) {
                safeCandidates.add(new ScoredSuit(
                    suit, 1 - uncovered / cards.size(), cards, covered));
            } else {
                // cd is the drop in lowerRankChance when the rank at index 0 is removed,
                // recomputed with remainingAfter in place of the pile size, then divided by the
                // card count.
                float n_b = CardOdds.remainingAfter(n_a, cards.highestOrdinal(), covered);
                RankList unlowed = cards.clone();
                unlowed.removeAt(0);
                float cd = CardOdds.lowerRankChance(n_a, unlowed, covered, n_b);
                cd = (uncovered - cd) / cards.size();

                float weight = Math.max(1.0e-09F, (1 - CardOdds.suitWinChance(player, suit, covered, true))) * cd;
                // hasProb records the largest risky weight before the 1.1 bonus.
                hasProb = Math.max(hasProb, weight);
                if (player.playerHasSuit(player.previousPlayer, suit))
                    weight *= 1.1f; // bonus if previous player still holds the suit
                candidates.add(new ScoredSuit(suit, weight, cards, covered));
            }
        }
        boolean nonFree = hasProb >= 0.4f;
        // nonFree also needs more risky suits than min(nz, 0.4 of the cards left). Example: nz = 2
        // and three cards left give min(2, 1.2) = 1.2, so two risky suits are needed.
        nonFree = nonFree && candidates.size() > Math.min(nz, (DeckConstants.cardsPerPlayer - trickCount) * 0.4f);

        ScoredSuit uu;
        RankList pile;
        // Without nonFree the safe suits are used when any exist; otherwise risky suits, then
        // closed ones.
        if (!nonFree && !safeCandidates.isEmpty())
            uu = player.pickWeightedChoice(safeCandidates);
        else
            uu = player.pickWeightedChoice(candidates.isEmpty() ? zeroedCandidates : candidates);
        RankList cards = uu.suitRanks;
        int n = ((Suit) uu.value).ordinal();
        Rank card = null;
        if (!nonFree) {
            pile = uu.pileRanks;
            card = CardOdds.pickRank(player, cards, pile, null, null, null, null, true);
        } else {
            int fi = cards.size() - 1;
            // Same cap as in MinimumLossStrategy, driven by the chosen suit's stored chance: a
            // draw plus warr[n] of 1 or more lowers max by at least one.
            int max = Math.max(0, fi - (int) (player.random.nextFloat() + warr[n]));

            card = max >= fi ? null : cards.rankAt(max + 1);
            pile = uu.pileRanks;
            card = CardOdds.pickRank(player, cards, pile, null, null, card, null, false);
        }
        return PlayingCard.of(n, card.ordinal());
    }

    @Override
    public final boolean canWinTrick(final int trickCount, ArrayList<PlayingCard> trick,
                                     final Suit suit, final RankList hand, RankList covered,
                                     RankList uncovered, final Rank card) {
        Random random = player.random;
        AiPlayer ai = this.player;
        int n_a = ai.countNeighborsWithSuit(suit);

        final float suitCoverage = CardOdds.lowerRankChance(
            n_a, hand, covered, covered.size());

        // Continues with probability suitCoverage, and always when it is 1 or more.
        if (suitCoverage < 1 && random.nextFloat() >= suitCoverage)
            return false;

        // check that the remaining cards are likely to win
        uncovered = hand.clone();
        uncovered.removeRank(card);
        final float winp = CardOdds.bestSuitChance(ai, suit, uncovered, covered);
        // Only a best-suit chance of at least 1 for the remaining cards continues.
        if (winp < 1)
            return false;

        float coverage = CardOdds.lowerRankChance(
            n_a, uncovered, covered, covered.size());

        // only worth it if removing the card lowers the odds enough
        if ((suitCoverage - coverage) / hand.size() < 0.4F)
            return false;
        if (coverage < 1) {
            float risk = CardOdds.otherSuitsSafety(ai, suit);

            // decline with probability risk
            return !(risk >= 1) && !(random.nextFloat() < risk);
        } else
            return true;
    }

    @Override
    public final float suitValue(Suit suit, RankList cards, RankList pile) {
        return CardOdds.residualChance(0, cards, pile);
    }
}
