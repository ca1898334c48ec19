/*
 * Holds the state of one card game: seats, cards, tricks, score, the current phase and one handler
 * object per GamePhase. The constructor builds those handlers by reflection from each phase's
 * screenClass. setPhase records a phase and runs its handler. readState restores a save by reading
 * fields in a fixed stream order, and it builds each seat through createPlayer and, in
 * multiplayer, wrapPlayer. Seat numbers from the stream are turned into indices relative to the
 * local seat by toRelativeIndex, so players, partner, dealer and leader count from the local
 * player at 0.
 */
package app.game2;

import app.solvirio.HumanTable;
import app.game.BaseGameTask;
import app.game.config.DeckConstants;
import app.game.log.RemotePlayer;
import app.game.log.VoiceClient;
import app.game.players.CardPile;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.rules.SuitContract;
import app.game.settings.Settings;
import app.game.settings.TweakSet;
import app.game.view.PileLayout;

import ai.AiPlayer;

import android.content.res.Resources;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public final class GameState {

    /**
     * One slot per GamePhase constant; it sets the size of handlers, which is indexed by phase
     * ordinal.
     */
    public static final int PHASE_COUNT = GamePhase.values().length;

    public TweakSet host;
    public VoiceClient config;        // multiplayer config
    public int gameMode;

    public GameHand[] players;        // indexed relative to the local player, who is at 0
    public ArrayList<PlayingCard> discardPile;

    public Random random;              // replaced by the saved one on restore

    public ArrayList<Integer> currentTrick;
    public ArrayList<List<PlayingCard>> trickHistory;

    public RankList rankLists[];
    public ArrayList<PlayingCard> hand;

    public CardPile scoreboard;

    public Contract pendingEvent;
    public int currentPlayer;
    public int leader, partner;            // relative, local is zero

    /**
     * Created in the field initializers, so both constructors get them; getPileFor returns one of
     * the two by phase.
     */
    public CardFilter pileOne = new CardFilter(this, 0);
    public CardFilter pileTwo = new CardFilter(this, 1);

    public int dealer;
    public int nextDealSeat;               // dealer of the next deal, committed after the deal
    /**
     * -1 marks that no round or deal has been started or restored yet.
     */
    public int roundIndex = -1;
    public int dealIndex = -1;
    public int trickCount = 0;

    public int leadSuit = -1;
    public int score = 0;
    public int bonus = 0;

    public long startTime = 0;
    public long elapsedTime = 0;
    public String name;
    public boolean reversed = false;

    public Settings options;   // game configuration

    public boolean finished = false;
    public boolean loaded = false;      // game restored/loaded for play

    /**
     * Starts at the new-deal phase; readState replaces it with the saved phase.
     */
    public GamePhase phase = GamePhase.byIndex(GamePhase.newDealOrdinal);
    public BaseGameTask phaseHandler;

    public int counter = 0;

    public BaseGameTask[] handlers;  // phase handler

    public final boolean canStartTrick() {
        // True only with more than one entry in trickHistory, and only when no tricks are counted
        // yet or the activeCards tweak is on.
        return (((trickCount <= 0) || host.activeCards.getBooleanValue()) &&
                trickHistory.size() > 1);
    }

    public final boolean hasPlayedTricks() {
        // Relies on GamePhase declaration order: any phase declared at or after PLAY counts, but
        // only once a trick is recorded.
        return phase.compareTo(GamePhase.PLAY) >= 0 && !trickHistory.isEmpty();
    }

    public final boolean isRemoteGame() {
        return (gameMode == 3);
    }

    /** Returns relative index, with local player as zero */
    public final int toRelativeIndex(int playerIndex) {
        // Without config, indices are returned as they are. The value must lie between 0 and
        // playerCount minus 1, because only one wrap is applied. For example, with four seats,
        // seat 1 seen from seatIndex 2 gives -1, which becomes 3.
        if (config != null) {
            playerIndex -= config.seatIndex;
            if (playerIndex < 0) {
                playerIndex += DeckConstants.playerCount;
            }
        }
        return playerIndex;
    }

    /** @return index of next player who is "ready" in specified direction */
    public final int nextPlayableIndex(int index, int offset) {
        // Steps by offset at least once, wrapping at either end, until it reaches a ready seat.
        // For example, with four seats, index 3 and offset 1 gives 0. At least one seat reachable
        // this way must be ready, or the loop never ends.
        do {
            index += offset;
            if (index < 0) {
                index += DeckConstants.playerCount;
            } else if (index >= DeckConstants.playerCount) {
                index -= DeckConstants.playerCount;
            }
        } while (!players[index].ready);

        return index;
    }

    public final String describePlayers(Resources res) {
        final StringBuilder sb = new StringBuilder();
        for (GameHand h : players) {
            // The separator goes only between titles, which gives a result such as "A - B - C".
            if (sb.length() > 0) sb.append(" - ");
            sb.append(h.getTitle(res));
        }

        return sb.toString();
    }

    /**
     *  xtra optionally holds three per-seat arrays applied when restoring a multiplayer game.
     */
    public final void readState(
           ObjectInputStream in,
           int[][] xtra,
           boolean quickLoad)
           throws IOException, ClassNotFoundException {

        // Fields are read in the exact order they were written, so adding or reordering reads
        // changes which data every later field gets. The version short decides the optional string
        // list and the trick format, and the short after it is read and discarded.
        final int version = in.readShort();
        in.readShort();

        // ======= GAME_BASE section
        //
        reversed = ((in.readShort() & 1) != 0);
        score = in.readShort();
        name = in.readUTF();
        in.readShort();
        startTime = in.readLong();
        elapsedTime = in.readLong();
        roundIndex = in.readShort();
        dealIndex = in.readShort();
        phase = GamePhase.byIndex(in.readShort());
        // The base section stores the current player as an absolute seat; a full load reads it
        // again below in relative form.
        currentPlayer = in.readShort();

        // From version 3 on, a counted list of strings follows; it is read only to advance the
        // stream.
        if (version >= 3) {
            short wsize = in.readShort();
            if (wsize > 0) {
                for (int i = 0 ; i < wsize; i++) in.readUTF();  // skip - not used
            }
        }

        partner = toRelativeIndex(in.readShort());
        dealer = toRelativeIndex(in.readShort());
        leadSuit = in.readShort();
        //
        // ======= End GAME_BASE

        if (quickLoad) return;

        currentPlayer = toRelativeIndex(in.readShort());
        leader = toRelativeIndex(in.readShort());

        in.readShort();   // unused

        final GameType[] types = GameType.values();
        final int gti = in.readShort();
        GameType gt = null;
        // An out-of-range index leaves pendingEvent unchanged, and no rule data is read for it.
        if (gti >= 0 && gti < types.length) {
            gt = types[gti];
        }

        if (gt != null) {
            pendingEvent = gt.createRule(host);
            pendingEvent.readState(in);
        }

        // Only a Random object replaces the one built in the constructor; anything else keeps it.
        final Object savedRandom = in.readObject();
        if (savedRandom instanceof Random) {
            random = (Random) savedRandom;
        }

        // ======= Player section

        players = new GameHand[DeckConstants.playerCount];

        // Layouts are picked by relative seat, so each player is placed for its position as seen
        // from the local player.
        final PileLayout[] piles = PileLayout.PILE_TYPES;

        // extra player info
        final int[] levels = (xtra != null) ? xtra[0] : null;
        final int[] flags = (xtra != null) ? xtra[2] : null;
        final int[] counts = (xtra != null) ? xtra[1] : null;

        // The stream lists seats by absolute index i, while players is filled by relative index.
        for (int i = 0; i < DeckConstants.playerCount; i++) {
            int relIndex = toRelativeIndex(i);
            PlayerType theType = (PlayerType) in.readObject();
            GameHand h = createPlayer(theType, theType, null, piles[relIndex]);
            h.load(in);

            if (config != null) {
                PlayerType xType;
                // The host keeps the saved seat types; other clients make their own seat HUMAN and
                // every other seat REMOTE.
                if (config == null || config.seatIndex == 0) {
                    xType = theType;
                } else {
                    xType = (relIndex == 0) ? PlayerType.HUMAN : PlayerType.REMOTE;
                }

                if (xType == PlayerType.REMOTE || config.seatIndex > 0) {
                    // Names come from config by absolute seat, and a null name keeps the one
                    // loaded from the stream.
                    String name = config.playerNames[i];
                    if (name != null) {
                        h.score.name = name;
                    }
                }

                if (!xType.equals(theType)) {
                    // A hand whose type changed is rebuilt around the loaded player instead of
                    // being read again.
                    h = wrapPlayer(xType, h);
                }

                int mflags = 0;
                if (flags != null) mflags = flags[i];

                int mcount = 0;
                if (counts != null) mcount = counts[i];

                // The local seat's count and flags go to config, and remote seats get them as
                // microphone level and flags. Other seats ignore them, and a missing xtra gives 0.
                if (relIndex == 0) {
                    config.playerCount = mcount;
                    config.flags = mflags;
                } else if (h instanceof RemotePlayer) {
                    if (levels != null) {
                        int mlevel = levels[i];  // read but unused
                    }
                    RemotePlayer rh = (RemotePlayer) h;
                    rh.micLevel = mcount;
                    rh.micFlags = mflags;
                }
            }

            players[relIndex] = h;
        }

        scoreboard.load(in);

        // Each suit's saved list is copied into the RankList made in the constructor, not swapped
        // in.
        for (int i = 0; i < DeckConstants.suitCount; i++) {
            rankLists[i].copyFrom((RankList) in.readObject());
        }

        int size = in.readShort();
        // --size >= 0 runs the body exactly size times, and 0 or less adds nothing. Cards are
        // added to hand without clearing it first.
        for (; --size >= 0; ) {
            hand.add((PlayingCard) in.readObject());
        }

        // restore current phase handler for proper restore
        phaseHandler = handlers[phase.ordinal()];
        // The phase handler reads its own data here, so this must stay before the trick data that
        // follows.
        phaseHandler.restoreState(in);

        // Completed tricks: version 1 saves store raw arrays
        final ArrayList<Integer> trick = currentTrick;
        final ArrayList<List<PlayingCard>> tricks = trickHistory;

        if (version == 1) {
            if (phase.compareTo(GamePhase.PLAY) >= 0) {
                // raw data restore: convert to collections
                short[] rawCurrent = (short[]) in.readObject();
                trick.clear();

                for (short current : rawCurrent) {
                    trick.add((int) current);
                }

                final PlayingCard[][] rawTricks = (PlayingCard[][]) in.readObject();

                tricks.clear();
                for (final PlayingCard[] arr : rawTricks) {
                    tricks.add(Arrays.asList(arr));
                }
            } else {
                // Before the PLAY phase, version 1 saves have no trick arrays, so every remaining
                // available byte is skipped.
                in.skip(in.available());  // skip extended section
            }
        } else if (version > 1) {

            // Later versions store a count and then pairs of one current-trick entry and one
            // completed trick, read in that alternating order.
            int ts = in.readShort();
            tricks.clear();
            trick.clear();
            for (int i = 0; i < ts; i++) {
                trick.add((int) in.readShort());
                tricks.add((List<PlayingCard>) in.readObject());
            }
        }

        // Set only after a full load; setPhase clears it when entering a phase at or after the
        // new-deal ordinal.
        loaded = true;
    }

    public final void setPhase(int phaseOrdinal) throws InterruptedException {

        if (phaseOrdinal == GamePhase.trumpOrdinal) {
            // the trump phase only runs for a suit contract
            Contract contract = pendingEvent;

            if (contract == null || !(contract instanceof SuitContract)) {
                return;
            }
        }

        // The phase is recorded before the handler runs, and execute runs on the calling thread,
        // so setPhase returns only when it does. handlers must hold a non-null entry for this
        // ordinal.
        this.phase = GamePhase.byIndex(phaseOrdinal);
        phaseHandler = handlers[phaseOrdinal];
        phaseHandler.execute();

        // loaded is cleared only after execute returns, so the handler still sees a restored game
        // as loaded.
        if (phaseOrdinal >= GamePhase.newDealOrdinal) {
            this.loaded = false;
        }
    }

    /**
     * myType chooses the class. type matters only for REMOTE, where savedType keeps whichever of
     * type and REMOTE is declared first in PlayerType.
     */
    public final GameHand createPlayer(
            PlayerType myType,
            PlayerType type,
            String name,
            PileLayout layout) {

        GameHand h;
        switch (myType) {

            case REMOTE:
                RemotePlayer rp = new RemotePlayer(name, this, layout);
                rp.micEnabled = false;
                rp.finished = false;
                rp.playerType = PlayerType.REMOTE;
                // For example, if type is declared after REMOTE, REMOTE is kept instead.
                rp.savedType = (type.compareTo(rp.playerType) >= 0) ? rp.playerType : type;
                rp.pending = new LinkedList<>();

                h = rp;
                break;
            case HUMAN:
                HumanTable table = new HumanTable(name, this, layout);
                table.picker = null;
                table.touchHandler = null;
                table.bidPicker = null;
                table.playerType = PlayerType.HUMAN;

                h = table;
                break;
            default:
                // Each AI gets its own delayRandom, separate from the game's random.
                h = new AiPlayer(name, this, layout);
                ((AiPlayer)h).playerType = myType;

                ((AiPlayer)h).delayRandom = new Random();
                break;
        }

        return h;
    }

    /**
     * Builds a new hand of type myType from an existing one.
     */
    public static GameHand wrapPlayer(
            PlayerType myType,
            GameHand player) {

        GameHand retValue;
        switch (myType) {
            case REMOTE:
                RemotePlayer rp = new RemotePlayer(player);
                rp.micEnabled = false;
                rp.finished = false;
                rp.playerType = PlayerType.REMOTE;
                // A remote wrapper remembers an AI's type; any other player is recorded as REMOTE.
                rp.savedType = (player instanceof AiPlayer) ?
                    player.playerType : PlayerType.REMOTE;
                rp.pending = new LinkedList<>();

                retValue = rp;
                break;
            case HUMAN:
                HumanTable table = new HumanTable(player);
                table.picker = null;
                table.touchHandler = null;
                table.bidPicker = null;
                table.playerType = PlayerType.HUMAN;

                retValue = table;
                break;
            default:
                AiPlayer aiPlayer = new AiPlayer(player);
                aiPlayer.playerType = myType;
                aiPlayer.delayRandom = new Random();
                // An AI rebuilt from another AI keeps that AI's random, and one built from any
                // other player starts with none.
                aiPlayer.random = null;

                if (player instanceof AiPlayer) {
                    aiPlayer.random = ((AiPlayer) player).random;
                }

                retValue = aiPlayer;
        }

        return retValue;
    }

    public final CardFilter getPileFor(GamePhase phase) {
        CardFilter pile = null;
        // Only PLAY and DISCARD have a pile; every other phase gets null.
        switch(phase) {
            case PLAY:
                pile = pileTwo;
                break;
            case DISCARD:
                pile = pileOne;
                break;
            default:
                break;
        }

        return pile;
    }

    /**
     * Reads only the base section into a state built with the no-arg constructor. With config
     * null, seat indices stay absolute, and the lists, players and handlers stay null.
     */
    public static GameState load(ObjectInputStream is) throws IOException, ClassNotFoundException {
        GameState state = new GameState();
        state.readState(is, null, true);
        return state;
    }

    /**
     * The caller supplies config only for multiplayer; null makes every seat index absolute.
     */
    public GameState(TweakSet tweaks,
              VoiceClient config,
              int gameMode) {

        host = tweaks;
        this.config = config;
        this.gameMode = gameMode;

        random = new SecureRandom();

        discardPile = new ArrayList<>(DeckConstants.discardCapacity);

        int capacity = DeckConstants.cardsPerPlayer;
        currentTrick = new ArrayList<>(capacity);
        trickHistory = new ArrayList<>(capacity);

        rankLists = RankList.newSuitArray();

        capacity = DeckConstants.remainderCards;
        hand = new ArrayList<>(capacity);

        CardPile pile = new CardPile(PileLayout.DEFAULT_PILE);
        pile.cards = new ArrayList<>(capacity);
        scoreboard = pile;

        // A slot stays null when a phase has no screenClass or its constructor taking a GameState
        // fails; the exception is only printed, so such a phase must never reach setPhase or
        // readState.
        handlers =  new BaseGameTask[PHASE_COUNT];
        for (int i = 0 ; i < PHASE_COUNT; i++) {
            Class<? extends BaseGameTask> screenclass = GamePhase.byIndex(i).screenClass;
            BaseGameTask gameScreen = null;

            if (screenclass != null) try {
                Constructor<? extends BaseGameTask> constructor =
                        screenclass.getDeclaredConstructor(GameState.class);
                // Each handler gets this state, so handlers share it with one another.
                gameScreen = constructor.newInstance(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            handlers[i] = gameScreen;
        }
    }

    public GameState() {
    } // for parsing load()
}
