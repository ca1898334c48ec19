/*
 * Stands in for a seat whose decisions arrive over the voice service. RemoteMessageHandler fills
 * pending with PendingCommands under this object's lock. Each decision method calls awaitValue
 * with its type code (32 for the game type, 36 and 38 for cards, 33 for the suit contract) and
 * turns the value into its result. handleInput must run first, because it sets the controller that
 * awaitValue uses while the queue is empty. save and load keep savedType so the seat's player type
 * survives a reload.
 */
package app.game.log;

import android.content.res.Resources;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

import app.game2.GameState;
import app.game2.TouchKeyController;
import app.game.players.GameHand;
import app.game.rules.SuitContract;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;

public final class RemotePlayer extends GameHand {
    public TouchKeyController game;
    public boolean micEnabled;
    public int micFlags;
    public int micLevel;
    public PlayerType savedType;
    public boolean finished;
    /**
     * Queue of PendingCommand; every access, here and in the handler, holds this object's lock.
     */
    public LinkedList pending;
    public int engineVersion;
    public int negotFlags;

    public RemotePlayer(GameHand gameHand) {
        super(gameHand);
    }

    public RemotePlayer(String s, GameState gameState, PileLayout pileLayout) {
        super(s, gameState, pileLayout);
    }

    /**
     * Spins until a command of the given type arrives; other types at the head of the queue are discarded.
     */
    public final int awaitValue(int type) {
        PendingCommand pendingCommand;
        // Loops without waiting, and each pass with an empty queue calls clearDelay. For a queue
        // of [36→5, 38→12], awaitValue(38) drops the first command and returns 12.
        while (true) {
            if (!hasPending()) {
                this.game.clearDelay();
            } else {
                synchronized (this) {
                    pendingCommand = (PendingCommand) this.pending.poll();
                }
                if (pendingCommand.type == type) {
                    return pendingCommand.value;
                }
            }
        }
    }

    public final boolean hasPending() {
        boolean nonEmpty;
        synchronized (this) {
            if (this.pending.isEmpty()) {
                nonEmpty = false;
            } else {
                nonEmpty = true;
            }
        }
        return nonEmpty;
    }

    public final boolean isMicOn() {
        return this.micEnabled;
    }

    /**
     * handleSeatEvent reads finished under the same lock, so a seat's error is shown only once.
     */
    public final synchronized void finish() {
        this.finished = true;
        notify();
    }

    @Override // app.game.players.GameHand
    public final GameType getGameType(LinkedList linkedList) {
        GameType[] gameTypes = GameType.values();
        int index = awaitValue(32);
        // A value below zero, or at or beyond the number of GameType values, is dropped and the
        // next 32 command is awaited.
        while (index < 0 || index >= gameTypes.length) {
            index = awaitValue(32);
        }
        GameType gameType = gameTypes[index];
        linkedList.contains(gameType);
        return gameType;
    }

    @Override // app.game.players.GameHand
    public final PlayerType getPlayerType() {
        return this.savedType;
    }

    @Override // app.game.players.GameHand
    public final String getTitle(Resources resources) {
        return resources.getString(R.string.plrNameFmt, this.score.name, resources.getString(this.savedType.getShortNameResId()));
    }

    @Override // app.game.players.GameHand
    public final void handleInput(GameActivity gameActivity, TableRenderer tableRenderer, TouchKeyController touchKeyController) {
        // reversed feeds indexOfCard in getCount and getCapacity, and game is needed by
        // awaitValue.
        this.reversed = isAllowed(null);
        this.game = touchKeyController;
    }

    @Override // app.game.players.GameHand
    public final boolean isPlayable() {
        // Callers must not ask a remote seat this; it always throws.
        throw new IllegalStateException();
    }

    @Override // app.game.players.GameHand
    public final void load(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        super.load(objectInputStream);
        // Skips the two shorts that save writes first, then reads the type ordinal; only the
        // layout written for REMOTE-or-later types is read here.
        objectInputStream.readShort();
        objectInputStream.readShort();
        this.savedType = PlayerType.values()[objectInputStream.readShort()];
    }

    @Override // app.game.players.GameHand
    public final void save(ObjectOutputStream objectOutputStream) throws IOException {
        super.save(objectOutputStream);
        // SaveManager stores getPlayerType(), so a seat wrapping a computer player (a type ordered
        // before REMOTE) loads back as that player: its two shorts are the ones AiPlayer.load
        // reads, flag 1 meaning no Random follows.
        if (this.savedType.compareTo(PlayerType.REMOTE) < 0) {
            objectOutputStream.writeShort(1);
            objectOutputStream.writeShort(0);
            return;
        }
        objectOutputStream.writeShort(0);
        objectOutputStream.writeShort(0);
        objectOutputStream.writeShort(this.savedType.ordinal());
    }

    @Override // app.game.players.GameHand
    public final int getCount() {
        // The awaited value is a card code, and the result is that card's index in this hand,
        // taken in reversed order when reversed is set.
        return indexOfCard(new PlayingCard(awaitValue(38)), this.reversed);
    }

    @Override // app.game.players.GameHand
    public final int getCapacity(int i) {
        return indexOfCard(new PlayingCard(awaitValue(36)), this.reversed);
    }

    @Override // app.game.players.GameHand
    public final void applyMove(SuitContract suitContract) {
        int code = awaitValue(33);
        // The high bit carries the flag, the low seven bits the suit.
        boolean misere = true;
        // The value is a signed byte: -123 widens to an int with bit 128 set, giving misere true
        // and suit 5, while 3 gives suit 3 without misere.
        if ((code & 128) == 0) {
            misere = false;
        }
        suitContract.suit = code & 0x7f;
        suitContract.misere = misere;
    }
}
