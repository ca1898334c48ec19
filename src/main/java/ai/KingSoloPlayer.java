/*
 * Chooses bids, leads, follows and discards for a computer player in a suit contract, mostly
 * through CardOdds win and tie chances and random weighted choices. getScore rates the hand under
 * both rank orderings and writes the chosen suit index and ordering into the shared SuitContract.
 * prepare reads those fields back into aceHigh and trumpSuit, so it gives the chosen values only
 * after getScore has run. Every play method reads these two fields. classifySuit turns a held suit
 * and its outstanding cards into a category from 1 to 10, which drives the lead weights, the
 * number of low cards skipped and GameTables.scoreBonus.
 */
package ai;

import app.game.config.DeckConstants;
import app.game.config.RankCursor;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.rules.SuitContract;
import app.game2.GameState;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;
import com.calnozo.kingsolo.hand.PlayerType;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

public final class KingSoloPlayer extends CardPicker {
    /**
     * Indexed by classifySuit's score (0 to 2): LOW_INDEXES when the next outstanding card sits
     * below our second card, HIGH_INDEXES when it sits above it.
     */
    public static final int[] LOW_INDEXES = { 1, 2, 3 };
    public static final int[] HIGH_INDEXES = { 6, 7, 8 };

    public boolean aceHigh;
    public Suit trumpSuit;
    public final boolean allowPass;
    public final boolean partnerLed;
    public final boolean forcedFollow;

    /**
     * The cast throws ClassCastException for any contract that is not a SuitContract. The three
     * flags are copied once here and are not updated later.
     */
    public KingSoloPlayer(Contract context, AiPlayer player) {
        super(context, player);

        SuitContract suitContext = (SuitContract) context;
        allowPass = suitContext.hasFirstBonus;
        partnerLed = suitContext.noSuitInMisere;
        forcedFollow = suitContext.followSuitRule;
    }

    /**
     * Considers every non-empty suit except the contract suit. For each one it measures the
     * per-card loss in pairWinChance if that suit's worst rank is dropped, and returns the card
     * with the smallest loss. It returns null when every such suit is empty.
     */
    @Override
    public final PlayingCard pickDiscard() {
        SuitContract suitContext = (SuitContract) context;
        boolean misere = suitContext.misere;
        int suit = suitContext.suit;

        PlayingCard bestCard = null;
        float worst = Float.MAX_VALUE;

        Suit[] suits = Suit.values();
        for (Suit ourSuit : suits) {
            if (ourSuit.ordinal() == suit) {
                continue;
            }
            RankList ranks = player.suitPiles[ourSuit.ordinal()];
            if (ranks.isEmpty()) {
                continue;
            }

            // The complement is taken as the cards of this suit that the player does not hold.
            RankList topHalfSuit = ranks.complement();
            float spades = CardOdds.pairWinChance(0, ranks, topHalfSuit, misere);

            RankList lessCards = ranks.clone();
            final int numCards = ranks.size();
            Rank worstCard = lessCards.worstRank(misere);
            lessCards.removeRank(worstCard);

            // Calculate value of removing the worst card.
            float deltaScore = (spades - CardOdds.pairWinChance(0, lessCards,
                topHalfSuit, misere)) / numCards;

            if (deltaScore < worst) {
                worst = deltaScore;
                bestCard = PlayingCard.of(ourSuit, worstCard);
            }
        }

        return bestCard;
    }

    /**
     * result is the index in played of the card currently winning the trick; played must be
     * non-empty. The method works out which suit to answer in and a rank value that must be
     * beaten. It falls back to chooseWeightedCard when it cannot, or chooses not to, follow or
     * trump.
     */
    @Override
    public final PlayingCard pickPlayFromSuit(int playerIndex, ArrayList<PlayingCard> played,
        int result) {
        final AiPlayer player = this.player;

        StringBuilder sb = new StringBuilder();
        for (PlayingCard pc : played) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(pc.toString());
        }
        sb.insert(0, "======================================================\nTrick: ");
        sb.append('\n');

        final Suit led = played.get(0).getSuit();
        final PlayingCard card = played.get(result);
        final Suit suit = card.getSuit();
        final Rank rank = card.getRank();
        // The winning card's order index; a held top card must reach it to take the trick.
        int value = rank.orderIndex(aceHigh);

        // Set when the trick may be discarded on instead of trumped
        boolean overRule;

        RankList myRanks = player.getSuitPile(led);
        Suit suite = led;

        // Void in the led suit, so the method switches to trumps unless there is no trump suit or
        // trumps were led.
        if (myRanks.isEmpty()) {
            Suit trump = trumpSuit;
            if (trump != null && suite != trump) {
                if (suit != trump) {
                    // The winner is not a trump, so -1 lets any trump beat it.
                    value = -1;
                }
                myRanks = player.suitPiles[trump.ordinal()];

                overRule = false;
                // Under a no-forced-follow rule, holding any non-trump suit means the player may
                // discard instead of trumping.
                if (!forcedFollow) {
                    for (Suit s : Suit.values()) {
                        if (s != trumpSuit && !player.getSuitPile(s).isEmpty()) {
                            overRule = true;
                            break;
                        }
                    }
                }
                suite = trump;
            }
            else {
                overRule = false;
            }
        }
        else {
            // The winner has trumped the led suit. rankCount is meant to be above any order index,
            // so the top-card test below fails and a card is chosen by pickCard.
            if (suit != suite) {
                value = DeckConstants.rankCount;
            }
            overRule = false;
        }

        // Still empty here means no led-suit card and no usable trump (no trump suit, trumps led,
        // or no trumps held).
        if (myRanks.isEmpty()) {
            return chooseWeightedCard(result);
        }

        RankList pile = player.getPileView(suite.ordinal());
        // The top card cannot win. The method discards if allowed, or else plays from the suit
        // with the bias reversed from aceHigh.
        if (myRanks.topValue(aceHigh) < value) {
            if (overRule) {
                return chooseWeightedCard(result);
            }
            return CardOdds.pickCard(player, suite, myRanks, pile, !aceHigh);
        }

        int neighbors = player.countNeighborsWithSuit(suite);
        // When trumping is optional but the suit looks sure to win, it estimates how many trumps
        // to keep. With no neighbours, pile size n is scaled by 1 - 2^(1-n); for example, 3
        // becomes 3 * 0.75 = 2.25.
        if (overRule && CardOdds.pairWinChance(neighbors, myRanks, pile, aceHigh) >= 1.0F) {
            float minCardsBalanced = pile.size();
            if (neighbors <= 0) {
                minCardsBalanced *= 1.0F - Math.pow(2.0, 1.0 - minCardsBalanced);
            }

            float payRequired = (float) myRanks.size() - minCardsBalanced;
            if (payRequired < 0.0F) {
                return chooseWeightedCard(result);
            }

            // Count the other suits that can afford to lose the discards
            int tests = 0;
            for (Suit s : Suit.values()) {
                if (s != suite) {
                    player.countNeighborsWithSuit(s);

                    final int bonus = GameTables.scoreBonus(classifySuit(player.getSuitPile(s),
                        player.getPileView(s.ordinal())));

                    if (bonus <= 0) {
                        ++tests;
                    }
                    else if (payRequired >= bonus) {
                        ++tests;
                        payRequired -= bonus;
                    }
                    if (bonus == -1 && payRequired >= 1.0F) {
                        ++tests;
                        payRequired -= 2.0F;
                    }
                }
            }

            // Trumps with probability tests / (suitCount - 1), for example 2/3 when two of three
            // other suits pass. If the extra -1 passes push tests past the divisor, it always
            // trumps.
            if (player.random.nextFloat() > (float) tests / (DeckConstants.suitCount - 1)) {
                return chooseWeightedCard(result);
            }
        }

        // True when at least playersPerDeal - 1 cards are already on the trick.
        final boolean LAST_THREE = played.size() >= DeckConstants.playersPerDeal - 1;
        final PlayerType playerType = player.playerType;
        // At least two held cards are required, so the cursor below always has a second rank to
        // return.
        final int theirdSize = myRanks.size();

        // Tries to hold back the highest card only for stronger player types, on a neutral
        // (zero-bonus) suit with at least two cards.
        if (theirdSize >= 2 && (playerType == PlayerType.SMART
            || playerType == PlayerType.AVERAGE && player.random.nextFloat() >= 0.7F)
            && (LAST_THREE || !player.nextPlayer.isCurrent())
            && GameTables.scoreBonus(classifySuit(myRanks, pile)) == 0) {
            final int pileSize = pile.size();
            // The second card is held back only if more than remainderCards cards are out. Cards
            // are counted from this suit, from other suits where enough neighbours hold the suit,
            // or a zero-bonus other suit settles it at once.
            boolean surplus = pileSize > DeckConstants.remainderCards;
            if (!surplus) {
                int leftCards = 0;
                for (Suit s : Suit.values()) {
                    if (s != suite) {
                        RankList ranks = player.getSuitPile(s);
                        if (!ranks.isEmpty()) {
                            RankList otherPile = player.getPileView(s.ordinal());
                            if (!otherPile.isEmpty()) {
                                if (player.countNeighborsWithSuit(s) >= DeckConstants.playersPerDeal - 1) {
                                    leftCards += otherPile.size();
                                }
                                else if (GameTables.scoreBonus(classifySuit(ranks, otherPile)) == 0) {
                                    surplus = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!surplus) {
                    surplus = (leftCards + pileSize) > DeckConstants.remainderCards;
                }
            }

            if (surplus) {
                // Skip the highest card and consider the next one
                RankCursor cursor = myRanks.cursor(false, aceHigh);
                cursor.nextRank();
                Rank priority = cursor.nextRank();
                // The second-highest card is played if it still beats the current winner or we are
                // not following that suit.
                if (suite != suit || priority.orderIndex(aceHigh) >= rank.orderIndex(aceHigh)) {
                    return PlayingCard.of(suite, priority);
                }
                GameState gameState = player.table;
                // When the second card cannot beat the winner, the method checks the hand after
                // the partner relative to the winner. If that hand is not the current player, it
                // plays via pickCard instead of the high card.
                int x = gameState.nextPlayableIndex(gameState.partner, result);
                if (!gameState.players[x].isCurrent()) {
                    return CardOdds.pickCard(player, suite, myRanks, pile, !aceHigh);
                }
            }
        }

        boolean playHigh;
        // Plays low only when not last, cards are still out, and the next player is void here. The
        // player must also be either not directly after the current player or a player type that
        // does not pass the SMART/AVERAGE random check.
        if (played.size() < DeckConstants.playersPerDeal - 1 && !pile.isEmpty()
            && !player.playerHasSuit(player.nextPlayer, suite)
            && (!player.previousPlayer.isCurrent() || playerType != PlayerType.SMART
                && (playerType != PlayerType.AVERAGE || !(player.random.nextFloat() >= 0.7F)))) {
            playHigh = false;
        }
        else {
            playHigh = true;
        }
        if (!playHigh) {
            RankList threats = player.getThreats(suite, pile);
            // Even then it plays high with probability 2^-n for n threats; for example, 2 threats
            // give 0.25.
            playHigh = threats.isEmpty() || player.random.nextFloat() < Math.pow(2.0, -threats.size());
        }

        Rank r;
        if (playHigh) {
            boolean biasDown = !aceHigh;
            // When following the winner's suit, the winning rank is passed to pickRank; otherwise
            // no rank has to be beaten.
            if (suit == suite) {
                r = CardOdds.pickRank(player, myRanks, pile, null, null, rank, null, biasDown);
                suite.name();
                rank.toString();
                r.name();
            }
            else {
                r = CardOdds.pickRank(player, myRanks, pile, null, null, null, null, biasDown);
                suite.name();
                r.name();
            }
            suite.name();
            rank.toString();
            r.name();
        }
        else {
            r = CardOdds.pickRank(player, myRanks, pile, null, null, null, null, aceHigh);
        }

        return PlayingCard.of(suite, r);
    }

    /**
     * Leads a trump when allowed and judged worth it. Otherwise it picks a non-trump suit by
     * weighted random choice from its classifySuit category and leads the card that pulls selects.
     */
    @Override
    public final PlayingCard pickPlay(int playerIndex) {
        final AiPlayer player = this.player;
        final Random random = player.random;
        final Suit trump = trumpSuit;

        if (trump != null) {
            RankList trumps = player.suitPiles[trump.ordinal()];
            if (!trumps.isEmpty()) {
                SuitContract suitContext = (SuitContract) context;
                int trumpsPlayed = suitContext.countCardsUpTo(player, 2);
                // Leading a trump is suppressed once countCardsUpTo is positive, passing is
                // allowed, and the first bonus is absent or not yet spent.
                boolean play = !(trumpsPlayed > 0 && allowPass
                    && (!suitContext.hasFirstBonus || !suitContext.bonusSpent));
                if (play) {
                    RankList trumpSpades = player.getSuitView(trump);
                    int trumpsSoldOff = player.countNeighborsWithSuit(trump);

                    // If playersPerDeal - 1 neighbours hold trumps, outstanding trumps are treated
                    // as none.
                    int trumpSpadeCount = trumpsSoldOff >= DeckConstants.playersPerDeal - 1
                        ? 0 : trumpSpades.size();

                    if (trumpsPlayed > 0) {
                        if (trumpSpadeCount <= 0) {
                            // With no outstanding trumps counted, it keeps leading only while the
                            // count is at most 1.
                            play = trumpsPlayed <= 1;
                        }
                        else if (trumps.size() - trumpSpadeCount > 0 && trumpSpadeCount > 0) {
                            float winProb = CardOdds.pairWinChance(trumpsSoldOff,
                                trumps, trumpSpades, aceHigh);

                            // winProb 2 or more always leads. Between 1 and 2 it leads with chance
                            // winProb - 0.8; for example, 1.5 gives about 70% and 1.0 about 20%.
                            // If we do not hold more trumps than are out, play stays true.
                            play = winProb >= 2.0F || (winProb >= 1.0F
                                && random.nextFloat() + 0.8F <= winProb);
                        }
                    }

                    if (play) {
                        return CardOdds.pickCard(player, trump, trumps, trumpSpades, aceHigh);
                    }
                }
            }
        }

        ArrayList<ScoredSuit> suits = new ArrayList<>(DeckConstants.suitCount);
        // The two weight tables below differ only in categories 3 (750 against 200) and 7 (200
        // against 100).
        final boolean MIDORDER = player.nextPlayer.isCurrent();
        // Number of low cards to skip when leading from each suit
        int[] pulls = new int[DeckConstants.suitCount];

        for (Suit suit : Suit.values()) {
            if (suit == trumpSuit) {
                continue;
            }

            final RankList ranks = player.getSuitPile(suit);
            if (ranks.isEmpty()) {
                continue;
            }

            player.countNeighborsWithSuit(suit);

            final int suitValue = classifySuit(ranks, player.getPileView(suit.ordinal()));
            float weight;
            if (MIDORDER) {
                switch (suitValue) {
                    case 1:
                        weight = 1000.0F;
                        break;
                    case 2:
                        weight = 900.0F;
                        break;
                    case 3:
                        weight = 750.0F;
                        break;
                    case 4:
                        weight = 600.0F;
                        break;
                    case 5:
                        weight = 400.0F;
                        break;
                    case 6:
                        weight = 80.0F;
                        break;
                    case 7:
                        weight = 200.0F;
                        break;
                    case 8:
                        weight = 40.0F;
                        break;
                    case 9:
                        weight = 10.0F;
                        break;
                    case 10:
                        weight = 1.0F;
                        break;
                    // classifySuit only returns 1 to 10, so the default branches are not reached.
                    default:
                        throw new NullPointerException();
                }
            }
            else {
                switch (suitValue) {
                    case 1:
                        weight = 1000.0F;
                        break;
                    case 2:
                        weight = 900.0F;
                        break;
                    case 3:
                        weight = 200.0F;
                        break;
                    case 4:
                        weight = 600.0F;
                        break;
                    case 5:
                        weight = 400.0F;
                        break;
                    case 6:
                        weight = 80.0F;
                        break;
                    case 7:
                        weight = 100.0F;
                        break;
                    case 8:
                        weight = 40.0F;
                        break;
                    case 9:
                        weight = 10.0F;
                        break;
                    case 10:
                        weight = 1.0F;
                        break;
                    default:
                        throw new NullPointerException();
                }
            }

            // A bonus suit also held by the previous player gets 50 extra weight.
            if (GameTables.scoreBonus(suitValue) > 0 && player.playerHasSuit(player.previousPlayer, suit)) {
                weight += 50.0F;
            }

            int pull = 1;
            // Category 3 comes from LOW_INDEXES[2] with three or more cards held, and 7 and 8 from
            // HIGH_INDEXES[1] and [2] with two or three or more cards held. So skipping 2, 1 and 1
            // cards never runs past the suit.
            switch (suitValue) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 9:
                case 10:
                    pull = 0;
                    break;
                case 3:
                    pull = 2;
                    break;
                case 7:
                case 8:
                    break;
                default:
                    throw new NullPointerException();
            }
            pulls[suit.ordinal()] = pull;

            suits.add(new ScoredSuit(suit, weight, ranks, null));
        }

        final ScoredSuit pick = player.pickWeightedChoice(suits);
        Suit suit = (Suit) pick.value;
        RankCursor cursor = pick.suitRanks.cursor(false, aceHigh);
        int skip = pulls[suit.ordinal()];
        Rank rank;
        // The loop reads skip + 1 ranks, so pull 0 leads the first cursor rank and pull 2 the
        // third.
        do {
            rank = cursor.nextRank();
        } while (--skip >= 0);

        return PlayingCard.of(suit, rank);
    }

    @Override
    public final void prepare() {
        SuitContract suitContext = (SuitContract) context;
        // Both fields come from what getScore wrote: misere becomes aceHigh and the suit index
        // becomes trumpSuit.
        aceHigh = suitContext.misere;
        trumpSuit = Suit.ofIndex(suitContext.suit);
    }

    /**
     * Rates the hand once for each rank ordering, keeps the ordering with the higher total win
     * chance, and draws the contract suit from that ordering's weighted choices. Side effect: it
     * writes the drawn suit and the ordering into the SuitContract.
     */
    @Override
    public final float getScore() {
        final int SUITS = DeckConstants.suitCount;
        float bestAverage = -1.0F;
        float bestWeight = 0.0F;
        boolean best = false;
        ArrayList<WeightedChoice> bestChoices = null;

        // Rate the hand once for each rank ordering
        for (int pass = 0; pass < 2; pass++) {
            boolean aceHigh = pass != 0;
            // With partnerLed set, the ace-high pass offers no suit choices, so it can only be
            // kept through the no-trump option.
            ArrayList<WeightedChoice> choices = (aceHigh && partnerLed) ? null
                : new ArrayList<>(SUITS + 1);
            float totalSpades = 0.0F;
            float totalWeight = 0.0F;
            float lowest = Float.MAX_VALUE;

            for (int s = 0; s < SUITS; ++s) {
                RankList ranks = player.suitPiles[s];
                if (ranks.isEmpty()) {
                    // A void suit pulls the weakest-suit minimum to zero, which blocks the 8.0
                    // no-trump route.
                    lowest = 0.0F;
                    continue;
                }

                float spades = CardOdds.pairWinChance(0, ranks, ranks.complement(), aceHigh);
                lowest = Math.min(lowest, spades);
                if (choices != null) {
                    // Adding 1 keeps every held suit selectable even at zero win chance.
                    float weight = spades + 1.0F;
                    choices.add(new WeightedChoice(s, weight));
                    totalWeight += weight;
                }

                totalSpades += spades;
                Objects.toString(Suit.ofIndex(s));
            }

            if (totalSpades > bestAverage) {
                // No-trump is offered for a strong total; for example, 9.8 gives it weight 2.8.
                if (totalSpades >= 9.8F || (totalSpades >= 8.0F && lowest >= 1.0F)) {
                    final int SPADE = Suit.noTrumpIndex;
                    if (choices == null) {
                        choices = new ArrayList<>(1);
                    }
                    float weight = totalSpades - 7.0F;
                    choices.add(new WeightedChoice(SPADE, weight));
                    totalWeight += weight;
                }
                // A pass whose choices stay null is not recorded, even with a higher total.
                if (choices != null) {
                    bestAverage = totalSpades;
                    bestWeight = totalWeight;
                    bestChoices = choices;
                    best = aceHigh;
                }
            }
        }

        final int SUIT = (Integer) player.pickWeighted(bestChoices, bestWeight).value;
        SuitContract suitContext = (SuitContract) context;
        suitContext.suit = SUIT;
        suitContext.misere = best;
        // Scales the best total to a percentage of the cards per player; for example, 6.5 of 13
        // would give 50.
        return 100.0F / DeckConstants.cardsPerPlayer * bestAverage;
    }

    /**
     * i is the index of the currently winning card, used only to find the hand after the partner.
     * The method discards from a weighted random non-trump suit, using pickCard with the bias
     * reversed from aceHigh.
     */
    public final PlayingCard chooseWeightedCard(int i) {
        final int SUITS = DeckConstants.suitCount;
        ArrayList<ScoredSuit> choices = new ArrayList<>(SUITS);

        final AiPlayer player = this.player;
        final GameState gameState = player.table;
        final GameHand partner = gameState.players[gameState.nextPlayableIndex(gameState.partner, i)];
        // Only a SMART player with a partner scales priorities by the partner's per-suit counts.
        final boolean RTR = player.playerType == PlayerType.SMART && player.partner != null;
        final int[] RTRs = !RTR ? null : player.partner.counts;

        float sum = 0.0F;
        for (Suit suit : Suit.values()) {
            if (suit == trumpSuit) {
                continue;
            }

            final RankList ranks = player.getSuitPile(suit);
            if (ranks.isEmpty()) {
                continue;
            }

            float priority;
            int neighbors = player.countNeighborsWithSuit(suit);
            final RankList pile = player.getPileView(suit.ordinal());
            // A suit with nothing outstanding, or held by playersPerDeal - 1 neighbours, gets the
            // top priority 5.
            if (pile.isEmpty() || neighbors >= DeckConstants.playersPerDeal - 1) {
                priority = 5.0F;
            }
            else {
                float tiePts = CardOdds.pairTieChance(neighbors, ranks, pile, aceHigh);
                priority = 1.2F;
                if (tiePts > 0.5F) {
                    // Drops the card at the front or back of the list depending on aceHigh, then
                    // measures the tie chance lost per held card; for example, a loss of 0.3 over
                    // 3 cards gives 1.1.
                    RankList reduceFront = ranks.clone();
                    reduceFront.removeAt(aceHigh ? 0 : reduceFront.size() - 1);

                    float reduced = 1.2F - (tiePts
                        - CardOdds.pairTieChance(neighbors, reduceFront, pile, aceHigh)) / ranks.size();

                    if (neighbors > 0 && player.playerHasSuit(partner, suit)) {
                        // When the hand after the partner also holds the suit, the priority is
                        // capped at 1.0.
                        priority = Math.min(1.0F, 1.5F * reduced);
                    }
                    else {
                        priority = reduced * ranks.size() / DeckConstants.rankCount;
                    }
                }

                if (RTRs != null) {
                    // The division is between ints, so the factor stays 1 until a count reaches
                    // cardsPerPlayer.
                    priority *= RTRs[suit.ordinal()] / DeckConstants.cardsPerPlayer + 1.0F;
                }
            }

            choices.add(new ScoredSuit(suit, priority, ranks, pile));
            sum += priority;
        }

        ScoredSuit obj = (ScoredSuit) player.pickWeighted(choices, sum);
        Suit s = (Suit) obj.value;
        boolean biasDown = aceHigh;
        return CardOdds.pickCard(player, s, obj.suitRanks, obj.pileRanks, !biasDown);
    }

    /**
     * Classifies a suit held against the cards still out in it; returns a category
     * from 1 to 10.
     */
    public final int classifySuit(final RankList ranks, final RankList pile) {
        // Cursors run from the first rank in aceHigh order. Each nextIndex call advances its
        // cursor, so later calls read later cards.
        int myCards = ranks.size();
        if (myCards <= 0) {
            return 10;
        }

        // With nothing outstanding, a singleton is category 6 and a longer suit category 1.
        if (pile.isEmpty()) {
            return myCards <= 1 ? 6 : 1;
        }

        int score = 0;
        RankCursor mi = ranks.cursor(false, aceHigh);
        RankCursor dr = pile.cursor(false, aceHigh);

        int m = mi.nextIndex();
        int d = dr.nextIndex();

        // Counts outstanding cards ranked above our first card; -1 marks an exhausted pile.
        while (d > m) {
            ++score;
            d = dr.rankIterator.hasNext() ? dr.nextIndex() : -1;
        }

        // If outstanding cards above our top card are at least as many as we hold, the category is
        // 10; more than two such cards gives 9.
        if (myCards <= score) {
            return 10;
        }
        if (score > 2) {
            return 9;
        }
        if (myCards <= 1) {
            return 6;
        }

        int[] indexes;
        // Compares the next outstanding card with our second card. For example, with two cards
        // held, one outstanding card above our top and the next one below our second, the result
        // is LOW_INDEXES[1] = 2.
        if (d > mi.nextIndex()) {
            if (score <= 0 && mi.rankIterator.hasNext()) {
                // This reads our third card and the next outstanding card. It gives 5 if that
                // outstanding card is above our third card, otherwise 4.
                return dr.rankIterator.hasNext() && dr.nextIndex() > mi.nextIndex() ? 5 : 4;
            }
            indexes = HIGH_INDEXES;
        }
        else {
            indexes = LOW_INDEXES;
        }

        return indexes[score];
    }
}
