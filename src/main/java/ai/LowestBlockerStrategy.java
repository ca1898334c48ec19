/*
 * Plays contracts that penalise a set of ranks read from RankSetContract.getRanks, trying to shed
 * those ranks or to slip them under other cards. pickDiscard first keeps the suits where contract
 * ranks make up the smallest share of the held cards. It then keeps the cards with the lowest
 * overallSafety and picks uniformly among them. pickPlay may return a contract rank at once when
 * it sits below every covered card. Otherwise it scores each held suit, records a preferred
 * ordinal per suit and draws one suit by weight. The choose hooks and makeCard pass these ranks to
 * CardOdds.pickRank in different argument slots.
 */
package ai;

import app.game.config.DeckConstants;
import app.game.config.RankCursor;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.rules.RankSetContract;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Strategy for contracts built on a set of ranks.
 */
public final class LowestBlockerStrategy extends ThresholdStrategy {
    /**
     * Contract ranks, fixed at construction; pickPlay scans them from the last entry backward,
     * while the other methods scan forward.
     */
    public final Rank[] ranks;

    public LowestBlockerStrategy(Contract contract, AiPlayer player) {
        super(contract, player);
        // The cast requires the contract to be a RankSetContract.
        this.ranks = ((RankSetContract) contract).getRanks();
    }

    @Override
    public final PlayingCard pickDiscard() {
        // When ranks has no duplicates, k/n is at most 1, so starting best at 1 admits the first
        // held suit. Example: four cards holding one contract rank score 0.25.
        float best = 1, weight;
        List<Suit> suits = new ArrayList<>(DeckConstants.suitCount);

        for (Suit suit : Suit.values()) {
            RankList cards = player.getSuitPile(suit);
            int n = cards.size();
            if (n > 0) {
                int k = 0;
                for (Rank r : ranks)
                    if (cards.contains(r))
                        ++k;
                weight = (float) k / n;
                // An equal ratio adds the suit as a tie; a strictly lower one clears the list and
                // resets best.
                if (weight <= best) {
                    if (weight < best) {
                        suits.clear();
                        best = weight;
                    }
                    suits.add(suit);
                }
            }
        }

        assert !suits.isEmpty();

        List<PlayingCard> cards = new ArrayList<>(DeckConstants.suitCount);
        best = Float.MAX_VALUE;

        for (Suit suit : suits) {
            RankList set = player.getSuitPile(suit);
            if (set.isEmpty())
                continue;
            // The complement of the held ranks stands in as the pile view for this suit.
            RankList numList = set.complement();
            Rank c = CardOdds.pickRank(player, set, numList, null, ranks, null, null, false);
            // Suits where pickRank returns null add no candidate, so the following assert needs at
            // least one suit to yield a rank.
            if (c != null) {
                // keep the cards with the lowest overall safety score
                weight = CardOdds.overallSafety(ranks, set, numList);
                if (weight <= best) {
                    if (weight < best) {
                        cards.clear();
                        best = weight;
                    }
                    cards.add(PlayingCard.of(suit, c));
                }
            }
        }

        assert !cards.isEmpty();

        // pick uniformly among the remaining candidates
        return cards.get(player.random.nextInt(cards.size()));
    }

    @Override
    public final PlayingCard pickPlay(int trickCount) {
        // Local array indexed by suit ordinal that holds each suit's preferred rank ordinal, or
        // -1; it shadows the field, which the loop reaches as this.ranks.
        int[] ranks = new int[DeckConstants.rankCount];
        List<ScoredSuit> suits = new ArrayList<>(DeckConstants.suitCount);
        GameHand currentPlayer = player.currentPlayer;
        float weight, totalWeight = 0;

        for (Suit suit : Suit.values()) {
            RankList cards = player.getSuitPile(suit);
            if (cards.isEmpty())
                continue;

            RankList covered = player.getPileView(suit.ordinal());
            int n_a = player.countNeighborsWithSuit(suit), m = covered.size(),
                threshold, pref = -1;
            // Suits with no covered cards, or where the neighbour count reaches playersPerDeal -
            // 1, get weight 1.0e-10.
            if (n_a >= DeckConstants.playersPerDeal - 1 || m == 0)
                weight = 1.0e-10F;
            else {
                if (player.isPlayable()) {
                    // The early-return check runs if this player is current, or more than
                    // remainderCards are covered, or the current player holds the suit and a draw
                    // beats 2^-m. Example: m = 3 gives 0.125, so the last case passes 87.5% of the
                    // time.
                    if (player == currentPlayer || m > DeckConstants.remainderCards
                        || (player.playerHasSuit(currentPlayer, suit)
                            && player.random.nextFloat() > Math.pow(2, -m))) {
                        threshold = covered.lowestOrdinal();
                        // Scanning from the end, the first held contract rank below the lowest
                        // covered card is played at once.
                        for (int j = this.ranks.length; --j >= 0; ) {
                            Rank jr = this.ranks[j];
                            if (cards.contains(jr)
                                && threshold > jr.ordinal()) {
                                return PlayingCard.of(suit, jr);
                            }
                        }
                    }
                }

                float safeness = CardOdds.residualChance(n_a, cards, covered);
                float suitSafety;
                if (n_a >= DeckConstants.playersPerDeal - 1)
                    suitSafety = 0;
                else
                    suitSafety = Math.max(1.0e-9F, 2 - CardOdds.suitWinChance(player, suit, covered, true));

                // The backward scan counts held contract ranks in k and covered-but-unheld ones in
                // l. idx ends at the ordinal of the held or covered contract rank met last, which
                // is the earliest in the array; it stays rankCount when none matches.
                int j = this.ranks.length,
                    k = 0,
                    l = 0,
                    idx = DeckConstants.rankCount;
                Rank jr;
                while (--j >= 0) {
                    jr = this.ranks[j];
                    if (cards.contains(jr)) {
                        ++k;
                        idx = jr.ordinal();
                    } else if (covered.contains(jr)) {
                        ++l;
                        idx = jr.ordinal();
                    }
                }

                int lowest = cards.lowestOrdinal();
                if (lowest < idx) {
                    // Holding cards on both sides of idx with safeness under 0.3 zeroes l, which
                    // drops the 5-per-rank bonus. Example: with k = 1 of 4 cards and l = 2, the
                    // added term is 0.75 + 10.
                    if (cards.highestOrdinal() > idx && safeness < 0.3f)
                        l = 0;
                    weight = safeness * suitSafety
                             + (1.0F - (float) k / cards.size() + l * 5.0F);
                    if (player.playerHasSuit(player.previousPlayer, suit))
                        weight *= 1.1f; // bonus if previous player still holds the suit
                    pref = idx;
                } else if (lowest < covered.highestOrdinal())
                    weight = 1.0e-08F;
                else
                    weight = 1.0e-10F;
            }

            totalWeight += weight;
            ranks[suit.ordinal()] = pref;
            suits.add(new ScoredSuit(suit, weight, cards, covered));
        }

        ScoredSuit cu = player.pickWeighted(suits, totalWeight);
        Suit su = (Suit) cu.value;
        Rank r = Rank.fromOrdinal(ranks[su.ordinal()]);
        weight = cu.weight;
        RankList hand = cu.suitRanks, pile = cu.pileRanks;
        Rank cr;
        // Only suits scored in the full branch try a pickRank bounded by the preferred rank; the
        // floor weights, and a null result, fall back to the unbounded pickRank call.
        if (weight > 1.0e-08F) {
            cr = CardOdds.pickRank(player, hand, pile, null, this.ranks, r, null, false);
            su.toString();
            Objects.toString(r);
            hand.toString();
            pile.toString();
        } else
            cr = null;
        if (cr == null)
            cr = CardOdds.pickRank(player, hand, pile, null, null, null, null, true);
        return PlayingCard.of(su, cr);
    }

    @Override
    public final float suitValue(Suit suit, RankList hand, RankList pile) {
        // overallSafety passed through easeInOut with exponent 2.
        return CardOdds.easeInOut(CardOdds.overallSafety(this.ranks, hand, pile), 2);
    }

    @Override
    public final float suitWeight(Suit suit, RankList hand, RankList pile, GameHand player) {
        AiPlayer ai = this.player;
        int a = ai.countNeighborsWithSuit(suit);
        float weight;

        // Empty piles or a full neighbour count return 1.0e-9; a coverageChance below 0.5 returns
        // the even smaller 1.0e-10.
        if (pile.isEmpty() || a >= DeckConstants.playersPerDeal - 1)
            return 1.0e-9F;

        float chance = CardOdds.coverageChance(a, ranks, hand, pile);
        if (chance < 0.5)
            return 1.0e-10F;
        // Example: a chance of 0.6 with three cards gives 0.8, and holding two contract ranks
        // scales that by 0.8 * 0.8, giving 0.512.
        weight = 1.0F - chance / hand.size();

        for (Rank c : ranks)
            if (hand.contains(c))
                weight *= 0.8f;   // penalty for each contract rank held
        // dampen if the given player still holds the suit
        if (a > 0 && ai.playerHasSuit(player, suit)) {
            weight *= 0.9f;
        }

        return weight;
    }

    @Override
    public final Rank chooseSafeRank(Suit suit, RankList hand, RankList pile, Rank floor) {
        return CardOdds.pickRank(player, hand, pile, ranks, null, floor, null, false);
    }

    @Override
    public final Rank chooseWinningRank(Suit suit, RankList hand, RankList pile, RankList uncovered, Rank floor) {
        // When uncovered is given and the next player lacks the suit, each contract rank above the
        // floor that is still uncovered is tried in turn as a bound; the first non-null pick is
        // returned. floor must then be non-null.
        if (uncovered != null && !player.playerHasSuit(player.nextPlayer, suit)) {
            int fi = floor.ordinal();
            for (Rank rank : ranks) {
                if (rank.ordinal() > fi && uncovered.contains(rank)) {
                    Rank c = CardOdds.pickRank(player, hand, pile, null, ranks, rank, floor, false);
                    if (c != null)
                        return c;
                }
            }
        }
        return CardOdds.pickRank(player, hand, pile, null, ranks, null, floor, false);
    }

    @Override
    public final Rank chooseFallbackRank(Suit suit, RankList cards, RankList pile, RankList uncovered, Rank winC, Rank fallback) {
        Rank c = null;

        // winC and uncovered must be non-null. If the first rank from the cursor is already at or
        // below winC, c stays null and fallback is returned unchanged.
        int fi = winC.ordinal();

        // last rank of the leading run above winC
        for (RankCursor i = uncovered.cursor(false, false); i.rankIterator.hasNext(); ) {
            Rank rank = i.nextRank();
            if (rank.ordinal() <= fi)
                break;
            c = rank;
        }
        return c == null ? fallback
            : CardOdds.pickRank(player, cards, pile, null, ranks, c, null, false);
    }

    @Override
    public final PlayingCard makeCard(Suit suit, RankList hand, RankList pile) {
        return PlayingCard.of(suit, CardOdds.pickRank(player, hand, pile, ranks, null, null, null, false));
    }

    @Override
    public final float scoreRank(Suit suit, RankList orig, RankList pile, Rank lowCard) {
        AiPlayer ai = this.player;
        float weight, totalWeight;

        // weight is the suit's win chance; scoreRank blends the in-suit and other-suit terms by
        // it.
        weight = CardOdds.suitWinChance(ai, suit, pile, false);

        // chance that one of the contract ranks is still playable in another suit
        float otherChance = 0, otherRest = 1;
        // Each contract rank that is unseen and playable in another suit takes STEP_SIZE of the
        // remaining share. Example: two hits give s + (1 - s)s = 1 - (1 - s)^2, where s is
        // STEP_SIZE.
        for (Suit other : Suit.values()) {
            if (other != suit) {
                RankList unseen = ai.filterPlayable(other, ai.getSuitView(other));
                for (Rank rank : ranks) {
                    if (unseen.contains(rank)) {
                        float step = otherRest * CardPicker.STEP_SIZE;
                        otherChance += step;
                        otherRest -= step;
                    }
                }
            }
        }

        // The same geometric sum over the contract ranks in this suit's pile counts only while the
        // win chance is below 1.
        if (weight < 1) {
            float rest = 1;
            totalWeight = 0;
            for (Rank rank : ranks) {
                if (pile.contains(rank)) {
                    float step = rest * CardPicker.STEP_SIZE;
                    totalWeight += step;
                    rest -= step;
                }
            }
        } else
            totalWeight = 0;

        return (1 - weight) * totalWeight + otherChance * weight;
    }
}
