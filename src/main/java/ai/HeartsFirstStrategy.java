/*
 * Chooses plays for the king-of-hearts contract on top of HeartsStrategy. pickPlay first decides
 * whether to lead a heart, but only once kc.heartPlayed is set. Otherwise it scores each held suit
 * by its remaining unseen cards and the odds of staying low, then draws one suit by weight with
 * the player's pickWeighted. When the suit is hearts, the rank hooks pass the one-rank array
 * kingRanks to CardOdds.pickRank. chooseWeighted and canWinTrick special-case the king of hearts
 * itself, and scoreRank returns 0 while the king is held.
 */
package ai;

import app.game.config.DeckConstants;
import app.game.rules.Contract;
import app.game.rules.KingOfHeartsContract;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;
import com.calnozo.kingsolo.hand.PlayerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class HeartsFirstStrategy extends HeartsStrategy {
    /**
     * One-element rank set that chooseSafeRank, chooseWinningRank and chooseFallbackRank hand to
     * CardOdds.pickRank for hearts only; other suits pass null.
     */
    public static final Rank[] kingRanks = {Rank.KING};

    public HeartsFirstStrategy(Contract contract, AiPlayer player) {
        super(contract, player);
    }

    @Override
    public final PlayingCard pickPlay(int trickCount) {
        // The cast requires the constructor's contract to be a KingOfHeartsContract; any other
        // contract throws ClassCastException here.
        KingOfHeartsContract kc = (KingOfHeartsContract) context;
        final Suit hearts = Suit.HEARTS;
        final AiPlayer player = this.player;
        RankList hand;
        RankList pile;
        Rank card;

        // when hearts may be led, lead one early if the suit is unsafe, all below the king,
        // or longer than the unseen hearts without holding the king
        if (kc.heartPlayed) {
            hand = player.getSuitPile(hearts);
            if (!hand.isEmpty()) {
                pile = player.getPileView(3);
                // A lowerRankChance below 0.5 marks the held hearts as unsafe; the pile view
                // serves both as the unseen cards and, through its size, as their count.
                boolean unsafe = CardOdds.lowerRankChance(player.countNeighborsWithSuit(hearts), hand, pile, pile.size()) < 0.5f;
                // Example: five hearts without the king against a pile of three gives 5 > 3 + 1,
                // so a heart is led even when it scores as safe.
                if (unsafe || hand.highestOrdinal() < 6 || (!hand.contains(Rank.KING) && hand.size() > pile.size() + 1)) {
                    card = CardOdds.pickRank(player, hand, pile, null, null, Rank.KING, null, false);
                    return PlayingCard.of(hearts, card);
                }
            }
        }

        final int hm, bm;
        // Anchor-based adjustments are used only for a smart AI that is not the leader (so it has a
        // partner); -1 disables them.
        if (!player.isCurrent() && player.playerType == PlayerType.SMART) {
            hm = player.currentPlayer.anchor;
            bm = player.partner.anchor;
        } else
            hm = bm = -1;
        float weight;
        float totalWeight = 0;
        List<ScoredSuit> suits = new ArrayList<>(DeckConstants.suitCount);

        // hit turns true at the first non-heart suit with cards in Suit.values() order. A heart
        // suit met after that is skipped until hearts have been played, so suits is non-empty
        // whenever the player holds any card.
        boolean hit = false;
        for (Suit suit : Suit.values()) {
            hand = player.getSuitPile(suit);
            if (hand.isEmpty())
                continue;
            int dm = suit.ordinal();
            if (suit != hearts)
                hit = true;
            else if (hit && !kc.heartPlayed)
                continue;   // don't want to play 1st heart too soon

            pile = player.getPileView(suit.ordinal());
            int na = player.countNeighborsWithSuit(suit);
            // d is playersPerDeal minus na minus one; when it is zero or less, uncovered is set to
            // 0 and the suit drops to the floor weight 0.02.
            int d = DeckConstants.playersPerDeal - na - 1;
            float uncovered;
            if (d > 0) {
                uncovered = pile.size();
                // Unless the current player's suitsTaken contains this suit, a random amount up to
                // remainderCards is subtracted, so uncovered can fall to zero or below and take
                // the 0.02 floor.
                if (!player.currentPlayer.suitsTaken.contains(suit))
                    uncovered -= player.random.nextFloat() * DeckConstants.remainderCards;
            } else
                uncovered = 0;

            if (uncovered <= 0)
                weight = 0.02F;
            else {
                float safeness = CardOdds.lowerRankChance(na, hand, pile, pile.size());
                // Example: uncovered 4 and d 1 give sqrt(4) = 2; a safeness of 1 with two cards
                // then scales by max(0.3, 0.5), giving 1.0.
                weight = 1 * (float) Math.sqrt(uncovered / d);
                weight *= Math.max(0.3F, (float) (1 - safeness / hand.size()));
            }

            // dm is a suit ordinal, so neither branch fires when anchors are off and both marks
            // are -1. The partner's anchor suit gets 1.2, and the 0.7 cut applies only when the
            // partner anchor is negative and the leader's anchor matches.
            if (bm == dm)
                weight *= 1.2f;
            else if (bm < 0 && hm == dm)
                weight *= 0.7f;

            ScoredSuit suitCandidate = new ScoredSuit(suit, weight, hand, pile);
            suits.add(suitCandidate);
            totalWeight += weight;
        }

        ScoredSuit cu = player.pickWeighted(suits, totalWeight);
        Suit su = (Suit) cu.value;
        // The loop left hand and pile pointing at the last suit scanned, so both are fetched again
        // for the drawn suit.
        hand = player.getSuitPile(su);
        pile = player.getPileView(su.ordinal());
        card = CardOdds.pickRank(player, hand, pile, null, null, null, null, true);
        return PlayingCard.of(su, card);
    }

    @Override
    public final PlayingCard chooseWeighted(int trickCount, int cardCount) {
        AiPlayer player = this.player;
        // A held king of hearts is always the card returned, whatever trickCount and cardCount
        // are.
        if (player.getSuitPile(Suit.HEARTS).contains(Rank.KING))
            return KingOfHeartsContract.kingOfHearts;
        else
            return super.chooseWeighted(trickCount, cardCount);
    }

    @Override
    public final boolean canWinTrick(int trickCount, ArrayList<PlayingCard> trick, Suit suit, RankList cards, RankList already, RankList covered, Rank lowC) {
        // Once the king of hearts lies in the trick this returns false without asking the base
        // class.
        if (trick.contains(KingOfHeartsContract.kingOfHearts))
            return false;
        else
            return super.canWinTrick(trickCount, trick, suit, cards, already, covered, lowC);
    }

    @Override
    public final float suitValue(Suit suit, RankList cards, RankList pile) {
        float exponent;
        float weight;

        // With aggressive set, exponent 3 applies when the king is held and 0.33 when it is not;
        // for non-aggressive hearts the king gives 0.5. Example: any other non-aggressive suit
        // keeps exponent 1, skips easeInOut and returns 0.93 times residualChance.
        if (aggressive) {
            exponent = cards.contains(Rank.KING) ? 3 : 0.33F;
            weight = 0.85F;
        } else if (suit == Suit.HEARTS) {
            exponent = cards.contains(Rank.KING) ? 0.5f : 1;
            weight = 0.6f;
        } else {
            exponent = 1;
            weight = 0.93f;
        }
        float chance = CardOdds.residualChance(0, cards, pile);
        Objects.toString(suit);
        if (exponent != 1)
            chance = CardOdds.easeInOut(chance, exponent);
        Objects.toString(suit);

        return weight * chance;
    }

    @Override
    public final Rank chooseSafeRank(Suit suit, RankList cards, RankList pile, Rank floor) {
        Rank[] ranks = suit == Suit.HEARTS ? kingRanks : null;
        return CardOdds.pickRank(player, cards, pile, ranks, null, floor, null, false);
    }

    @Override
    public final Rank chooseWinningRank(Suit suit, RankList cards, RankList pile, RankList uncovered, Rank floor) {
        Rank[] ranks = suit == Suit.HEARTS ? kingRanks : null;
        return CardOdds.pickRank(player, cards, pile, null, ranks, null, floor, false);
    }

    @Override
    public final Rank chooseFallbackRank(Suit suit, RankList cards, RankList pile, RankList uncovered, Rank winC, Rank fallback) {
        Rank[] ranks = suit == Suit.HEARTS ? kingRanks : null;
        return CardOdds.pickRank(player, cards, pile, null, ranks, winC, null, true);
    }

    @Override
    public final float scoreRank(Suit suit, RankList orig, RankList pile, Rank lowCard) {
        AiPlayer player = this.player;
        // A playable player scores 0 whenever the next player's suitsTaken is non-empty.
        if (player.isPlayable() && !player.nextPlayer.suitsTaken.isEmpty())
            return 0;

        final Suit hearts = Suit.HEARTS;
        if (suit == hearts) {
            if (lowCard.ordinal() < 6)
                return 0;
        } else {
            // For any other suit the score is taken against the player's own hearts with no low
            // card, so the king check below always refers to hearts.
            orig = player.getSuitPile(hearts);
            lowCard = null;
        }
        // nothing to score while holding the king of hearts
        if (orig.contains(Rank.KING))
            return 0;

        float prob;

        // Non-heart suits replace pile with the player's playable unseen hearts.
        if (suit != hearts)
            pile = player.filterPlayable(hearts, player.getSuitView(hearts));

        prob = CardOdds.suitCoverChance(player, suit, pile, lowCard);

        // The cover chance is scaled by CardPicker.STEP_SIZE.
        return CardPicker.STEP_SIZE * prob;
    }
}
