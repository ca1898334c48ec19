/*
 * Chooses discards and plays that aim to take as little as possible. pickDiscard takes the held
 * suit with the lowest residualChance and, when it has more than one card, leaves out the rank at
 * index 0 before CardOdds.pickCard chooses. pickPlay sorts held suits into low, normal and high
 * priority groups, chooses a group, draws a suit by weight and caps the rank using
 * lowerRankChance. Its weighting inverts once at most two of cardsPerPlayer remain after
 * trickCount, and canWinTrick then always returns false.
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

public final class MinimumLossStrategy extends BaseStrategy {
    public MinimumLossStrategy(Contract contract, AiPlayer player) {
        super(contract, player);
    }

    @Override
    public final PlayingCard pickDiscard() {
        Suit bestSuit = null;
        RankList bestCards = null, bestCovered = null;
        float weight, minWeight = Float.MAX_VALUE;

        for (Suit suit : Suit.values()) {
            RankList cards = player.getSuitPile(suit);
            if (cards.isEmpty())
                continue;
            RankList covered = player.getPileView(suit.ordinal());
            weight = CardOdds.residualChance(0, cards, covered);
            // The strict comparison keeps the first suit in Suit order on ties.
            if (weight < minWeight) {
                bestCovered = covered;
                bestCards = cards;
                bestSuit = suit;
                minWeight = weight;
            }
        }

        if (bestCards != null && bestCards.size() > 1) {
            // removeAt(0) is applied to the clone, not to the pile returned by getSuitPile.
            bestCards = bestCards.clone();
            bestCards.removeAt(0);
        }

        return CardOdds.pickCard(player, bestSuit, bestCards, bestCovered, false);
    }

    @Override
    public final PlayingCard pickPlay(final int trickCount) {
        List<ScoredSuit> lowPriorityCandidates = new ArrayList<>(DeckConstants.suitCount);
        List<ScoredSuit> candidates = new ArrayList<>(DeckConstants.suitCount);
        List<ScoredSuit> highPriorityCandidates = new ArrayList<>(DeckConstants.suitCount);

        // Example: trickCount equal to cardsPerPlayer - 2 already sets invert.
        boolean invert = DeckConstants.cardsPerPlayer - trickCount <= 2;
        for (Suit suit : Suit.values()) {
            RankList cards = player.getSuitPile(suit);
            if (cards.isEmpty())
                continue;

            float weight = 1.0F;
            RankList covered = player.getPileView(suit.ordinal());
            int n_a = player.countNeighborsWithSuit(suit);

            // Suits with nothing covered, or where the neighbour count reaches playersPerDeal - 1,
            // go to the low group with weight 1 and are used only if both other groups are empty.
            if (covered.isEmpty() || n_a >= DeckConstants.playersPerDeal - 1)
                lowPriorityCandidates.add(new ScoredSuit(suit, weight, cards, covered));
            else {
                float safeness = CardOdds.lowerRankChance(n_a, cards, covered, covered.size());

                int n_b = player.countNeighborsWithSuit(suit);
                int b = covered.size();
                // exp is false when safeness is below 0.5. It is also false when none of the
                // alternatives holds, the last of which passes with chance (n_b - 1) / n_b.
                boolean exp = !(safeness < 0.5f)
                    && (b > n_b || cards.size() <= b || n_b > 1 && player.random.nextInt(n_b) != 0);
                // High-priority weight is cardsPerPlayer - safeness, plus cardsPerPlayer once
                // safeness reaches 0.5; the exp test sends suits under 0.5 here, so they take only
                // the first term.
                if (!exp)
                    highPriorityCandidates.add(new ScoredSuit(suit,
                        (DeckConstants.cardsPerPlayer - safeness) + (safeness >= 0.5 ? DeckConstants.cardsPerPlayer : 0),
                        cards, covered));
                else {
                    weight = safeness / cards.size();
                    if (invert)
                        weight = 1 - weight;

                    weight *= 2 - CardOdds.suitWinChance(player, suit, covered, true);
                    if (player.playerHasSuit(player.previousPlayer, suit))
                        weight *= 1.1f; // bonus if previous player still holds the suit
                    if (!invert && cards.rankAt(0).ordinal() > covered.rankAt(0).ordinal())
                        weight *= 1.2f;

                    candidates.add(new ScoredSuit(suit, weight, cards, covered));
                }
            }
        }
        // With invert, the high group wins whenever it is non-empty; without invert, it is used
        // only when the normal group is empty.
        List<ScoredSuit> group = (invert ? !highPriorityCandidates.isEmpty() : candidates.isEmpty())
            ? highPriorityCandidates : candidates;

        if (group.isEmpty())
            group = lowPriorityCandidates;

        // pick a suit by weight, then cap the rank using the lower-rank odds
        ScoredSuit uu = player.pickWeightedChoice(group);

        Suit su = (Suit) uu.value;
        RankList cards = uu.suitRanks, covered = uu.pileRanks;
        Rank lowCard;
        if (group == lowPriorityCandidates)
            return CardOdds.pickCard(player, su, cards, covered, false);

        int n = cards.size() - 1;

        float lowerOdds = CardOdds.lowerRankChance(player.countNeighborsWithSuit(su), cards, covered, covered.size());

        // Example: n = 3, lowerOdds 0.6 and a draw of 0.5 give (int) 1.1 = 1, so max = 2 and the
        // cap is the rank at index 3. A sum below 1 leaves max = n and no cap.
        int max = Math.max(0, n - (int) (player.random.nextFloat() + lowerOdds));

        lowCard = max >= n ? null : cards.rankAt(max + 1);
        lowCard = CardOdds.pickRank(player, cards, covered, null, null, lowCard, null, false);

        return PlayingCard.of(su, lowCard);
    }

    @Override
    public final boolean canWinTrick(final int trickCount, ArrayList<PlayingCard> trick,
                                     final Suit suit, final RankList hand, RankList covered,
                                     RankList uncovered, final Rank card) {
        if (DeckConstants.cardsPerPlayer - trickCount <= 2)
            return false;
        // The uncovered argument is discarded and replaced by a clone of the hand without the
        // played card.
        uncovered = hand.clone();
        uncovered.removeRank(card);

        final float winp = CardOdds.bestSuitChance(player, suit, uncovered, covered);
        final AiPlayer ai = this.player;
        // The win odds shrink linearly with the tricks left: with cardsPerPlayer - 2 tricks left
        // the factor is 1, and with fewer it falls toward 2 / (cardsPerPlayer - 2).
        float chance = winp * (DeckConstants.cardsPerPlayer - trickCount) / (DeckConstants.cardsPerPlayer - 2);
        return ai.random.nextFloat() < chance;
    }

    @Override
    public final float suitValue(Suit suit, RankList cards, RankList pile) {
        // 0.6 only when the first held rank is SEVEN; an empty suit gives 0.45.
        return cards.isEmpty() || cards.firstRank() != Rank.SEVEN ? 0.45F : 0.6F;
    }
}
