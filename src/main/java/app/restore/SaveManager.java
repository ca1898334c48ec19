/*
 * Keeps saved games as files in the app's private files directory. Each file is Java-serialized,
 * GZIP-compressed, then run through the CipherWrapper, and it starts with a format version that
 * readers reject when it is above 3. listSaves scans the files SaveFileFilter picks and reads the
 * settings and game state of each into a SaveSummary for the restore list. saveGame and loadGame
 * open a single file through the instance cipher and hand the stream work to writeGame and
 * readGame, reporting failures with toasts and using the list-modified broadcast to announce
 * changes.
 */
package app.restore;

import app.anim.CipherWrapper;
import app.compat.DeviceCompat;
import app.game.MiscTask;
import app.game.config.DeckConstants;
import app.game.log.RemotePlayer;
import app.game.log.VoiceClient;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.settings.TweakSet;
import app.game.toast.StyledToast;
import app.game2.GamePhase;
import app.game2.GameState;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class SaveManager {

    // 16-byte key for the save file cipher.
    public static final byte[] KEY =
        {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static final SaveFileFilter saveFilter = new SaveFileFilter();

    public final Activity activity;
    /**
     * Built once per manager from KEY for saveGame and loadGame; listSaves is static and builds
     * its own.
     */
    public final CipherWrapper cipher;

    public SaveManager(Activity activity) {
        this.activity = activity;
        this.cipher = new CipherWrapper(KEY, null);
    }

    /**
     * Returns null when the files directory cannot be listed, otherwise one SaveSummary per
     * readable file. Any file that throws while it is read, including one whose version is above
     * 3, is deleted. With eval set, any save whose saved time is more than an hour from now is
     * deleted as well.
     */
    public static ArrayList listSaves(Context context, boolean eval) {
        String[] fileNames = context.getFilesDir().list(saveFilter);
        if (fileNames == null) {
            return null;
        }
        int fileCount = fileNames.length;
        ArrayList games = new ArrayList(Math.max(1, fileCount));
        long now = System.currentTimeMillis();
        CipherWrapper cipher = new CipherWrapper(KEY, null);
        int obsoleteCount = 0;
        for (String name : fileNames) {
            ObjectInputStream in = null;
            FileInputStream file = null;
            SaveSummary summary = null;
            try {
                in = new ObjectInputStream(new GZIPInputStream(cipher.decryptStream(file = context.openFileInput(name))));
                int version = in.readInt();
                // A newer version becomes an exception so it takes the same path as a corrupt
                // file: the exception is only logged, summary stays null, and the file is deleted
                // below.
                if (version > 3) {
                    Resources resources = context.getResources();
                    String srGame = resources.getString(R.string.srGame);
                    String msg = resources.getString(R.string.msgRstrVers, srGame, Integer.valueOf(version), Integer.valueOf(3));
                    throw new Exception(msg);
                }
                TweakSet settings = new TweakSet();
                settings.readFrom(in);
                GameState game = GameState.load(in);
                summary = new SaveSummary();
                summary.name = game.name;
                summary.settings = settings.describe(context.getResources());
                summary.started = game.startTime;
                // saved is later compared with the current clock in milliseconds, so elapsedTime
                // is used here as a timestamp, not a duration.
                summary.saved = game.elapsedTime;
                summary.roundIndex = game.roundIndex;
                summary.dealIndex = game.dealIndex;
                summary.phase = game.phase.ordinal();
                summary.leadSuit = game.leadSuit;
                summary.inProgress = game.currentPlayer != 0;
                // In a quick load currentPlayer holds the remote-seat flag that writeGame stores.
                summary.netGame = summary.inProgress;
                summary.fileName = name;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            // The file is closed on its own when the wrapping streams could not be built.
            if (file != null) try { file.close(); } catch (Exception e) { }
            // In evaluation mode, saves older than one hour are discarded.
            if (summary != null) {
                // Example: a save written 90 minutes ago gives 5,400,000 ms, which is above
                // 3,600,000, so it is dropped and deleted; abs also drops saves stamped more than
                // an hour ahead.
                if (eval && Math.abs(now - summary.saved) > 3600000L) {
                    summary = null;
                }
            }
            if (summary != null) {
                games.add(summary);
            } else {
                // Unreadable and expired files are deleted and counted alike, but the count is
                // only reported when eval is set.
                context.deleteFile(name);
                ++obsoleteCount;
            }
        }
        // AlertDialog and the main-looper Handler need an activity context on the UI thread
        // whenever eval is set and something was deleted.
        if (eval && obsoleteCount > 0) {
            Resources resources = context.getResources();
            String msg = resources.getQuantityString(R.plurals.msgDeleteObsolete, obsoleteCount, Integer.valueOf(obsoleteCount));
            msg += "\n\n" + resources.getString(R.string.infoEvalReject);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.ttlEvalReject);
            builder.setMessage(msg);
            builder.setCancelable(true);
            AlertDialog dialog = builder.show();
            Looper mainLooper = Looper.getMainLooper();
            Handler handler = new Handler(mainLooper);
            // Posts a MiscTask holding the dialog, with code 9, to run 10 seconds after the dialog
            // is shown.
            handler.postDelayed(new MiscTask(9, dialog), 10000L);
        }
        return games;
    }

    /**
     * Always writes version 3 and the host data. The full game record follows only when a phase
     * handler exists and the phase is at or past GamePhase.newDealOrdinal; otherwise the stream
     * ends after the host data. Writing the record also changes the game: score rises by one until
     * it reaches 100, and elapsedTime and finished are reset.
     */
    public static void writeGame(ObjectOutputStream out, GameState game) throws IOException {
        out.writeInt(3);
        game.host.writeTo(out);
        out.flush();
        if (game.phaseHandler != null) {
            GamePhase phase = game.phase;
            int phaseIndex = phase.ordinal();
            if (phaseIndex >= GamePhase.newDealOrdinal) {
                long now = System.currentTimeMillis();
                out.writeShort(3);
                out.writeShort(0);
                out.writeShort(game.reversed ? 1 : 0);
                int score = game.score;
                // Score 99 becomes 100 and is written as 100; at 100 it stays unchanged.
                if (score < 100) {
                    game.score = ++score;
                }
                out.writeShort(game.score);
                out.writeUTF(game.name);
                out.writeShort(DeckConstants.seatCount);
                out.writeLong(game.startTime);
                // This same now is stored in elapsedTime after the write, so the file and the
                // in-memory game carry the same save time.
                out.writeLong(now);
                out.writeShort(game.roundIndex);
                out.writeShort(game.dealIndex);
                phaseIndex = game.phase.ordinal();
                out.writeShort(phaseIndex);
                // Flag set when any seat is taken by a remote player.
                int compSuits = 0;
                // The loop stops at the first RemotePlayer; a game with none writes 0.
                for (int i = 0; i < DeckConstants.seatCount;) {
                    GameHand player = game.players[i];
                    boolean isRemote = player instanceof RemotePlayer;
                    if (isRemote) {
                        compSuits = 128;
                        break;
                    } else {
                        ++i;
                    }
                }
                out.writeShort(compSuits);
                out.writeShort(-1);
                out.writeShort(game.partner);
                out.writeShort(game.dealer);
                out.writeShort(game.leadSuit);
                out.writeShort(game.currentPlayer);
                out.writeShort(game.leader);
                out.writeShort(0);
                Contract event = game.pendingEvent;
                // A missing pending contract is written as -1 with no state after it; otherwise
                // its game type ordinal is followed by its own state.
                if (event == null) {
                    out.writeShort(-1);
                } else {
                    int gtIndex = event.gameType.ordinal();
                    out.writeShort(gtIndex);
                    game.pendingEvent.writeState(out);
                }
                out.writeObject(0);
                for (int i = 0; i < DeckConstants.seatCount;) {
                    GameHand player = game.players[i];
                    out.writeObject(player.getPlayerType());
                    player.save(out);
                    ++i;
                }
                game.scoreboard.save(out);
                for (int i = 0; i < DeckConstants.suitCount;) {
                    Object list = game.rankLists[i];
                    out.writeObject(list);
                    ++i;
                }
                ArrayList hand = game.hand;
                int handSize = hand.size();
                out.writeShort(handSize);
                Iterator cardIt = hand.iterator();
                while (cardIt.hasNext()) {
                    Object next = cardIt.next();
                    out.writeObject(next);
                }
                game.phaseHandler.saveState(out);
                ArrayList pastTricks = game.trickHistory;
                int pastTrickCount = pastTricks.size();
                ArrayList currTrick = game.currentTrick;
                int currTrickCount = currTrick.size();
                // Only as many pairs as the shorter list holds are written, each a current-trick
                // entry as a short, which must be an Integer, then a past trick object: 5 past
                // tricks and 3 current entries give 3 pairs.
                int tricksToSave = Math.min(pastTrickCount, currTrickCount);
                out.writeShort(tricksToSave);
                Iterator pastTrickIt = pastTricks.iterator();
                Iterator currTrickIt = currTrick.iterator();
                for (int i = 0; i < tricksToSave; ++i) {
                    Object next = currTrickIt.next();
                    int suit = ((Integer)next).intValue();
                    out.writeShort(suit);
                    next = pastTrickIt.next();
                    out.writeObject(next);
                }
                game.elapsedTime = now;
                game.finished = false;
            }
        }
        out.flush();
    }

    /**
     * Returns null on failure. An exception while opening or reading shows a failure toast,
     * deletes the file and broadcasts the list change. A version above 3 is handled inside
     * readGame instead, which leaves the file in place.
     */
    public final GameState loadGame(String fileName, int level) {
        Context context = activity;
        GameState game = null;
        ObjectInputStream in = null;
        FileInputStream file = null;
        try {
            in = new ObjectInputStream(new GZIPInputStream(cipher.decryptStream(file = context.openFileInput(fileName))));
            game = readGame(in, null, level, null);
        } catch (Exception e) {
            e.printStackTrace();
            StyledToast.showException(context, e, R.string.msgRstrFail, R.string.srGame);
            context.deleteFile(fileName);
            DeviceCompat.sendActionBroadcast(context, "com.calnozo.kingsolo.action.LIST_MODIFIED");
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        if (file != null) try { file.close(); } catch (Exception e) { }
        return game;
    }

    /**
     * Returns null after an error toast when the version is above 3, reading nothing further.
     * Otherwise the settings are read first because the GameState constructor takes them, and
     * readState then reads the rest.
     */
    public final GameState readGame(ObjectInputStream in, VoiceClient voiceClient, int level, int[][] lookAhead) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        if (version > 3) {
            Object[] args = {Integer.valueOf(version), Integer.valueOf(3)};
            StyledToast.showError(activity, R.string.msgRstrVers, R.string.srGame, args);
            return null;
        }
        TweakSet tweaks = new TweakSet();
        tweaks.readFrom(in);
        GameState game = new GameState(tweaks, voiceClient, level);
        game.readState(in, lookAhead, false);
        return game;
    }

    /**
     * Overwrites fileName in private mode. The broadcast is sent only when both the write and the
     * close succeed; close also finishes the GZIP stream, so a failure there clears success.
     */
    public final void saveGame(String fileName, GameState game) {
        Context context = activity;
        ObjectOutputStream out = null;
        boolean success = false;
        try {
            out = new ObjectOutputStream(new GZIPOutputStream(cipher.encryptStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))));
            writeGame(out, game);
            success = true;
            StyledToast.showFromRes(context, R.string.msgGameSaveOK);
        } catch (Exception e) {
            e.printStackTrace();
            StyledToast.showException(context, e, R.string.msgSaveFail, R.string.srGame);
        }
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }
        if (success) {
            DeviceCompat.sendActionBroadcast(context, "com.calnozo.kingsolo.action.LIST_MODIFIED");
        }
    }
}
