/*
 * Shared AI card choice built on CardOdds. Discards come from the suit whose residual chance is
 * lowest. Follow plays choose among a winning, a safe and a fallback rank, and leads pick a suit
 * at random weighted by suitWeight. getScore sums a value per suit into one hand rating.
 * Subclasses supply suitValue and canWinTrick, which decide how a suit is valued and whether the
 * trick is worth taking; every method reads the suit piles from player, so results follow its
 * current state.
 */
package ai;

import app.game.config.DeckConstants;
import app.game.config.RankCursor;
import app.game.players.GameHand;
import app.game.rules.Contract;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;

import java.util.ArrayList;

public abstract class BaseStrategy extends CardPicker {

    public BaseStrategy(Contract contract, AiPlayer player) {
        super(contract, player);
    }

    /**
     * Discard from the suit whose residual chance is lowest.
     */
    @Override
    public PlayingCard pickDiscard() {
        RankList discardRanks = null;
        Suit discardSuit = null;
        RankList discardHeld = null;
        // Starting at Float.MAX_VALUE lets the first non-empty suit win the first comparison.
        float minScore = Float.MAX_VALUE;

        for (Suit suit : Suit.values()) {
            RankList pile = player.getSuitPile(suit);
            if (pile.isEmpty()) continue;

            // The pile's complement serves as the held ranks, and zero is passed as the count of
            // known voids.
            RankList held = pile.complement();
            float score = CardOdds.residualChance(0, pile, held);
            // Strict less-than keeps the earliest suit in Suit.values() order when two scores tie.
            if (score < minScore) {
                minScore = score;
                discardRanks = pile;
                discardSuit = suit;
                discardHeld = held;
            }
        }

        return CardOdds.pickCard(player, discardSuit, discardRanks, discardHeld, false);
    }

    @Override
    public final PlayingCard pickPlayFromSuit(int numCardsPlayed, ArrayList legalHand, int handIndex) {
        // This card only fixes the suit and the lead rank; the returned card is rebuilt from
        // whichever rank is chosen below.
        PlayingCard knownCard = (PlayingCard)legalHand.get(handIndex);
        Suit playSuit = knownCard.getSuit();
        RankList playRanks = player.getSuitPile(playSuit);
        Rank leadRank;
        Rank safeRank;
        Rank winRank;
        RankList pile;
        RankList held;
        boolean playToWin;

        // With no ranks left in the lead suit, the choice falls back to a weighted lead.
        if (playRanks.isEmpty()) return chooseWeighted(numCardsPlayed, handIndex);

        // True when the legal hand holds at least trickSize - 1 cards; in that case held stays
        // null and the lowest rank is the default.
        boolean isLast = legalHand.size() >= DeckConstants.trickSize - 1;
        leadRank = knownCard.getRank();
        pile = player.getPileView(playSuit.ordinal());
        // When isLast is true, held is null, so canWinTrick must accept a null heldRanks.
        held = isLast ? null : player.filterPlayable(playSuit, pile);
        safeRank = chooseSafeRank(playSuit, playRanks, pile, leadRank);
        winRank = chooseWinningRank(playSuit, playRanks, pile, held, leadRank);

        // A win rank is played when canWinTrick approves it. Otherwise the safe rank is kept.
        // Without a safe rank, a fallback is tried only when playerHasSuit is false for
        // nextPlayer, and the win rank is the last resort.
        if (winRank != null) {
            playToWin = canWinTrick(numCardsPlayed, legalHand, playSuit, playRanks, pile, held, winRank);
            if (playToWin) {
                // Play to win the trick.
                safeRank = winRank;
            } else {
                if (safeRank == null) {
                    // Play safe if possible.
                    if (!isLast && !player.playerHasSuit(player.nextPlayer, playSuit)) {
                        safeRank = chooseFallbackRank(playSuit, playRanks, pile, held,
                            leadRank, winRank);
                    }
                    if (safeRank == null) safeRank = winRank;
                }
            }
        }

        int rankIndex;
        // Example: if chooseSafeRank and chooseWinningRank both return null, isLast picks the
        // suit's lowest ordinal, otherwise its highest.
        if (safeRank != null) {
            rankIndex = safeRank.ordinal();
        } else {
            // No rank chosen: take one straight from the suit's ranks.
            rankIndex = isLast ? playRanks.lowestOrdinal() : playRanks.highestOrdinal();
        }

        // The card is built from the suit's and the rank's ordinals.
        return PlayingCard.of(playSuit.ordinal(), rankIndex);
    }

    @Override
    public final float getScore() {
        Suit[] suits = Suit.values();
        float score = 0;

        for (Suit suit : suits) {
            RankList pile = player.getSuitPile(suit);
            float suitScore;
            if (pile.isEmpty()) {
                // A suit with no pile ranks gets a fixed value: 1 minus half the rank count
                // divided by cardCount minus cardsPerPile.
                suitScore = 1.0f - ((float)DeckConstants.rankCount * 0.5f) /
                    (float)(DeckConstants.cardCount - DeckConstants.cardsPerPile);
            } else {
                RankList held = pile.complement();
                // If the complement is empty, the suit adds 0, so suitValue is only called with
                // both lists non-empty.
                suitScore = held.isEmpty() ? 0 : suitValue(suit, pile, held);
            }
            suit.name();
            score += suitScore;
        }

        // The summed per-suit values are scaled by 25.
        return score * 25;
    }

    /**
     * Leading out: pick a suit at random, weighted by suitWeight().
     */
    public PlayingCard chooseWeighted(int numCardsPlayed, int leadIndex) {
        ArrayList weights = new ArrayList(DeckConstants.suitCount);
        // The weights are judged against the player at nextPlayableIndex from partner and
        // leadIndex.
        int nextIndex = player.table.nextPlayableIndex(player.table.partner, leadIndex);
        GameHand nextPlayer = player.table.players[nextIndex];
        float weightSum = 0;

        for (Suit suit : Suit.values()) {
            RankList pile = player.getSuitPile(suit);
            if (pile.isEmpty()) continue;

            // Here the held list is the pile view, not the complement as in pickDiscard and
            // getScore.
            RankList held = player.getPileView(suit.ordinal());
            float squeezeOut = suitWeight(suit, pile, held, nextPlayer);

            weights.add(new ScoredSuit(suit, squeezeOut, pile, held));
            weightSum += squeezeOut;
        }

        // pickWeighted receives the running total, so each suit's chance is its weight divided by
        // weightSum.
        ScoredSuit choice = (ScoredSuit)player.pickWeighted(weights, weightSum);
        return makeCard((Suit)choice.value, choice.suitRanks, choice.pileRanks);
    }

    public float suitWeight(Suit suit, RankList unplayedRanks, RankList heldRanks,
            GameHand nextPlayer) {

        float squeezeOut;
        final int knownVoids = player.countNeighborsWithSuit(suit);

        // A suit gets the floor weight 1e-9 if its held list is empty or known voids reach
        // playersPerDeal - 1.
        if (!heldRanks.isEmpty() && knownVoids < DeckConstants.playersPerDeal - 1) {
            squeezeOut = 1.0f -
                CardOdds.residualChance(knownVoids, unplayedRanks, heldRanks);
            // Example: a residual chance of 0.95 gives 0.05, which is at most 0.1 and so drops to
            // 1e-10, below the 1e-9 floor used in the else branch.
            if (squeezeOut <= 0.1f) squeezeOut = 1e-10f;
            // Example: a weight of 0.6 becomes 0.54 when voids are known and playerHasSuit is true
            // for the next player.
            if (knownVoids > 0 && player.playerHasSuit(nextPlayer, suit)) squeezeOut *= 0.9f;
        } else {
            squeezeOut = 1e-9f;
        }

        return squeezeOut;
    }

    public Rank chooseSafeRank(Suit suit, RankList unplayedRanks,
            RankList pileRanks, Rank leadRank) {

        // leadRank goes in the sixth argument of pickRank, where chooseWinningRank passes it in
        // the seventh.
        return CardOdds.pickRank(player, unplayedRanks, pileRanks,
            null, null, leadRank, null, false);
    }

    public Rank chooseWinningRank(Suit suit, RankList unplayedRanks,
            RankList pileRanks, RankList heldRanks, Rank leadRank) {

        return CardOdds.pickRank(player, unplayedRanks, pileRanks,
            null, null, null, leadRank, false);
    }

    public Rank chooseFallbackRank(Suit suit, RankList unplayedRanks,
            RankList pileRanks, RankList heldRanks, Rank leadRank, Rank winRank) {

        // Keep the last rank above the lead rank seen before the cursor
        // reaches one at or below it (or runs out).
        int leadIndex = leadRank.ordinal();
        // heldRanks is non-null here, because pickPlayFromSuit only calls this when isLast is
        // false.
        RankCursor rc = heldRanks.cursor(false, false);
        Rank rank = null;
        Rank playRank;
        // Example: a cursor yielding 9, 7, 4 with lead 5 keeps 9, then 7, and stops at 4, so
        // playRank is 7. If the first rank is already 5 or lower, playRank stays null.
        do {
            playRank = rank;
            if (!rc.rankIterator.hasNext()) break;
            rank = rc.nextRank();
        } while (rank.ordinal() > leadIndex);

        // The kept rank goes in the same sixth slot that chooseSafeRank uses for the lead rank.
        return playRank == null ? winRank :
            CardOdds.pickRank(player, unplayedRanks, pileRanks, null, null, playRank, null, false);
    }

    public PlayingCard makeCard(Suit suit, RankList unplayedRanks, RankList pileRanks) {
        return CardOdds.pickCard(player, suit, unplayedRanks, pileRanks, false);
    }

    /**
     * Called from getScore only for a suit whose pile and complement are both non-empty.
     */
    public abstract float suitValue(Suit suit, RankList unplayedRanks, RankList pileRanks);

    /**
     * Called only when chooseWinningRank returned a rank; heldRanks is null when the legal hand is
     * large enough to set isLast.
     */
    public abstract boolean canWinTrick(int numCardsPlayed, ArrayList<PlayingCard> legalHand,
        Suit playSuit, RankList playRanks, RankList pileRanks, RankList heldRanks, Rank winRank);
}
