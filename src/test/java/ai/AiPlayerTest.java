/*
 * Builds a real GameActivity under Robolectric and reuses its TouchKeyController and GameState.
 * Each test first deals a seeded shuffle to three computer players of one level. It then asks them
 * questions on a worker thread while the paused clock is stepped forward, and checks each answer
 * against the Contract's own rules. The last test measures how often the smart player's strategy
 * goes for an early trick.
 */
package ai;

import static org.junit.Assert.*;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.game.config.DeckConstants;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.rules.SuitContract;
import app.game.view.PileLayout;
import app.game2.GamePhase;
import app.game2.GameState;
import app.game2.TouchKeyController;

/**
 * Computer players of each level, seated in the game screen's state, choose a game, a trump, a
 * discard and the cards of a trick; every answer is a legal one.
 */
@RunWith(RobolectricTestRunner.class)
public class AiPlayerTest {
    private static final PlayerType[] LEVELS = {PlayerType.NOVICE, PlayerType.AVERAGE, PlayerType.SMART};
    private GameActivity activity;
    private TouchKeyController pacer;
    private GameState game;
    /**
     * With a fixed seed, every run deals the same sequence. Successive deal calls still differ
     * because this one Random keeps advancing.
     */
    private final Random shuffle = new Random(11);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).create().get();
        pacer = activity.game;
        game = pacer.state;
    }

    /** Seats three players of one level as GameActivity does, and deals ten cards each and the talon; seat 0 leads. */
    private AiPlayer[] deal(PlayerType level) {
        AiPlayer[] players = new AiPlayer[DeckConstants.playerCount];
        for (int i = 0; i < players.length; i++) {
            // The cast fails with ClassCastException if createPlayer returns something other than
            // an AiPlayer for the level.
            players[i] = (AiPlayer) game.createPlayer(level, level, "P" + i, PileLayout.PILE_TYPES[i]);
            game.players[i] = players[i];
            players[i].handleInput(activity, pacer.board, pacer);
            players[i].reset();
        }
        // Every rank is put back into each rank list, so no card counts as already played.
        for (RankList unplayed : game.rankLists) {
            for (int rank = 0; rank < DeckConstants.rankCount; rank++) unplayed.addRank(rank);
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (int id = 0; id < DeckConstants.cardCount; id++) ids.add(id);
        Collections.shuffle(ids, shuffle);
        game.hand.clear();
        for (int n = 0; n < ids.size(); n++) {
            PlayingCard card = new PlayingCard(ids.get(n));
            // Cards go to the players in blocks of cardsPerPile. With ten per pile, shuffled
            // position 23 goes to player 23 / 10 = 2. Everything after the players' share goes to
            // game.hand, the talon.
            if (n < players.length * DeckConstants.cardsPerPile) players[n / DeckConstants.cardsPerPile].addCard(card);
            else game.hand.add(card);
        }
        game.leader = game.partner = game.dealer = 0;
        game.discardPile.clear();
        game.leadSuit = 0;
        return players;
    }

    /** Asks a player on a worker thread, as the rubber does, while the (paused) clock runs through its thinking pause. */
    private <T> T ask(Callable<T> question) throws Exception {
        // The player thinks on its own thread. Each pass moves the paused clock on 100 ms and
        // wakes any thread waiting on the message queue's lock, so a timed pause can see the new
        // time. FutureTask.get rethrows a player's exception wrapped in ExecutionException, which
        // fails the test.
        FutureTask<T> answer = new FutureTask<T>(question);
        new Thread(answer).start();
        while (!answer.isDone()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            synchronized (pacer.messageQueue.messages) {
                pacer.messageQueue.messages.notifyAll();
            }
            Thread.sleep(1);
        }
        return answer.get();
    }

    private Contract contract(GameType type, AiPlayer leader, GamePhase phase) throws Exception {
        // A suit contract first passes through the TRUMP phase, where the leader picks the trump
        // with applyMove. Only then is the requested phase set.
        final Contract rule = type.createRule(game.host);
        game.pendingEvent = rule;
        if (rule instanceof SuitContract) {
            game.phase = GamePhase.TRUMP;
            leader.cardPicker = null;
            ask(() -> { leader.applyMove((SuitContract) rule); return null; });
        }
        game.phase = phase;
        // Every hand, not just the leader's, is refreshed against the new rule.
        for (GameHand p : game.players) {
            p.refresh(rule);
            // The round keeps each hand as dealt, once the play starts.
            if (phase == GamePhase.PLAY) for (int i = 0; i < DeckConstants.suitCount; i++) p.reservePiles[i].copyFrom(p.suitPiles[i]);
        }
        return rule;
    }

    private static PlayingCard pick(AiPlayer player, int index) {
        // The answer must name a card, and indexOfCard must map that card back to the same index
        // under the player's reversed flag.
        PlayingCard card = player.cardAt(index, player.reversed);
        assertNotNull(card);
        assertEquals(index, player.indexOfCard(card, player.reversed));
        return card;
    }

    @Test
    public void choosesGame() throws Exception {
        for (PlayerType level : LEVELS) {
            final AiPlayer leader = deal(level)[0];
            final LinkedList<GameType> unplayed = leader.score.getUnplayedGames();
            GameType chosen = ask(() -> leader.getGameType(unplayed));
            assertTrue(level + " chose " + chosen, unplayed.contains(chosen));
        }
    }

    @Test
    public void choosesTrump() throws Exception {
        for (PlayerType level : LEVELS) {
            AiPlayer leader = deal(level)[0];
            SuitContract rule = (SuitContract) contract(GameType.AWARD1, leader, GamePhase.PLAY);
            // The range includes Suit.noTrumpIndex, so no-trump counts as a legal choice.
            assertTrue(level + " chose " + rule.suit, rule.suit >= 0 && rule.suit <= Suit.noTrumpIndex);
        }
    }

    @Test
    public void discards() throws Exception {
        for (PlayerType level : LEVELS) {
            for (GameType type : GameType.values()) {
                final AiPlayer leader = deal(level)[0];
                // The talon is added to the leader's hand, so the discard is chosen from the dealt
                // cards plus the remainder. Only the first card offered is checked.
                for (PlayingCard card : game.hand) leader.addCard(card);
                Contract rule = contract(type, leader, GamePhase.DISCARD);
                // The answer from getCapacity is used as the index of the card to drop.
                PlayingCard card = pick(leader, ask(() -> leader.getCapacity(DeckConstants.remainderCards)));
                assertTrue(level + " " + type + " dropped " + card, rule.isDiscardable(card));
            }
        }
    }

    @Test
    public void playsTrick() throws Exception {
        for (PlayerType level : LEVELS) {
            for (GameType type : GameType.values()) {
                AiPlayer[] players = deal(level);
                Contract rule = contract(type, players[0], GamePhase.PLAY);
                for (int seat = 0; seat < players.length; seat++) {
                    final AiPlayer player = players[seat];
                    // game.dealer is moved to each seat in turn before that seat is asked.
                    game.dealer = seat;
                    int index = ask(() -> player.getCount());
                    PlayingCard card = pick(player, index);
                    // The card is checked against the trick as it stands before this card is
                    // added. The next seat then plays onto the grown trick.
                    assertTrue(level + " " + type + " played " + card + " on " + game.discardPile,
                            rule.canPlay(player, game.discardPile, card));
                    player.removeAt(index);
                    game.discardPile.add(card);
                }
            }
        }
    }

    /** In a no-last-tricks game a computer player tries to take an early trick about as often as its chance to. */
    @Test
    public void triesToWinAsOftenAsItsChance() throws Exception {
        // The test tries up to 20 deals and returns at the first suit whose chance falls in range.
        for (int round = 0; round < 20; round++) {
            AiPlayer[] players = deal(PlayerType.SMART);
            contract(GameType.NOLAST, players[0], GamePhase.PLAY);
            for (AiPlayer player : players) {
                for (Suit suit : Suit.values()) {
                    RankList hand = player.getSuitPile(suit), covered = player.getPileView(suit.ordinal());
                    // A suit needs at least two cards, so rest still holds one after its first
                    // rank is removed.
                    if (hand.size() < 2) continue;
                    Rank card = hand.firstRank();
                    RankList rest = hand.clone();
                    rest.removeRank(card);
                    float chance = CardOdds.bestSuitChance(player, suit, rest, covered);
                    // Only chances above 0.02 and up to 0.6 are tested.
                    if (chance <= 0.02f || chance > 0.6f) continue;
                    int tries = 0;
                    for (int i = 0; i < 200; i++)
                        if (((MinimumLossStrategy) player.cardPicker).canWinTrick(0, game.discardPile, suit, hand, covered, null, card)) tries++;
                    // The test passes below 185 of 200, which is 92.5%. At a chance of 0.6 the
                    // expected count is about 120.
                    assertTrue(tries + " tries of 200 at a chance of " + chance, tries < 185);
                    return;
                }
            }
        }
        // Reached only when none of the 20 deals gives a suit with a chance in range.
        fail("no suit with a small chance");
    }
}
