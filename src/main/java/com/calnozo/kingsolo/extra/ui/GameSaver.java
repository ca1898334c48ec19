/*
 * Writes the mini-game's state to a private file through the cipher's encrypting stream, gzip and
 * object serialization: a header, a flag word, the counters, then the table only when cards are
 * dealt. activity and cipher must be set before save is called.
 */
package com.calnozo.kingsolo.extra.ui;

import app.anim.CipherWrapper;
import app.game.toast.StyledToast;
import app.game.util.MenuUtils;

import android.content.Context;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.xtra.ExtraActivity;

import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

/**
 * Saves the mini-game to Pokobet.dat, in the order ExtraActivity.onCreate reads it back.
 */
public final class GameSaver {
    public static final byte[] KEY = new byte[16]; // key placeholder

    public ExtraActivity activity;
    public CipherWrapper cipher;

    /**
     * Returns true when the file was written; a failure is shown in a toast. Every caller passes
     * false, and the flag is not read.
     */
    public final boolean save(boolean toast) {
        ExtraActivity a = activity;
        ObjectOutputStream out = null;
        boolean success = false;
        try {
            // Bytes pass object stream, then gzip, then cipher, then file; MODE_PRIVATE replaces
            // any earlier save.
            out = new ObjectOutputStream(new GZIPOutputStream(cipher.encryptStream(a.openFileOutput("Pokobet.dat", Context.MODE_PRIVATE))));
            out.writeShort(1);
            out.writeInt(0);
            // Only the first slot of row 0 decides whether the table section is written.
            boolean hasCards = (a.tableCards[0][0] != null);
            // One bit per boolean, e.g. passBidding and takesAll alone give 1 | 0x10 = 0x11.
            int flags = 0;
            if (a.passBidding) flags |= 1;
            if (a.faceUp) flags |= 2;
            if (hasCards) flags |= 4;
            if (a.cardPosition) flags |= 8;
            if (a.takesAll) flags |= 0x10;
            out.writeInt(flags);
            out.writeShort(MenuUtils.toZeroBased(a.phase));
            out.writeShort(a.handIndex);
            out.writeShort(a.lastAward);
            out.writeShort(a.stake);
            out.writeShort(a.bidRound);
            out.writeInt(a.gamesWon);
            out.writeInt(a.seriesScore);
            out.writeInt(a.totalScore);
            if (hasCards) {
                out.writeInt(a.leaderIndex);
                out.writeInt(a.winnerIndex);
                out.writeInt(0);
                out.writeInt(0);
                for (int i=0; i<2; ++i) {
                    out.writeObject(a.tableCards[i]);
                }
                LinkedList<PlayingCard> deck = a.deck;
                // The flag comes first so a reader knows whether a card array follows; the deck is
                // written as an array, not as the list.
                out.writeBoolean(deck != null);
                if (deck != null) out.writeObject(deck.toArray(new PlayingCard[deck.size()]));
            }
            out.flush();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            StyledToast.showException(a, e, R.string.msgSaveFail, R.string.srXtra);
        }
        // Close is attempted even after a failed write, and a failing close turns a success into
        // false.
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }
}
