package app.scoring;

import android.content.Context;

import com.calnozo.kingsolo.R;

import app.anim.CipherWrapper;
import app.game.toast.StyledToast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**  
 * Loads, stores and manages records representing best highscores.
 */
public final class ScoreTable {

    /**  Encryption key, shared with other classes. */
    public static final byte[] key = new byte[16]; // key placeholder

    //  STORAGE FORMAT VERSION --------------------
    /**  Compatibility with older/newer versions.  */
    /**  Current (version 1) storage format:       */
    /**  [storage version] short                   */
    /**  [reserved] int                            */
    /**  [reserved] int                            */
    /**  [entries count] short                     */
    /**  [for each entry] ScoreEntry (Map)         */
    /**                                            */
    private static final int storageVersion = 1;
    //  -------------------------------------------

    /** Android context, required for notifications and storage. */
    public final Context context;

    /** Score table number, part of the file name. */
    public final int slot;

    /** Stream cipher, shared with other classes. */
    public final CipherWrapper cipher;

    /** Score entries, at most 5 are loaded. */
    public final ArrayList entries;


    /**
     * Initializes and loads a table list from storage.
     * @param slot Score table number.
     */
    public ScoreTable(Context context, int slot) {
        this.context = context;
        this.slot  = slot;
        this.cipher = new CipherWrapper(key, null);
        this.entries = new ArrayList(5);
        
        ObjectInputStream input = null;
        FileInputStream file = null;
        // The file name depends on the slot, e.g. slot 2 uses Scores2.dat.
        String filename = String.format("Scores%d.dat", slot);
        try {
            input = new ObjectInputStream(new GZIPInputStream(
                cipher.decryptStream(file = context.openFileInput(filename))));
            short stored = input.readShort();
            // compatibility with newer/older version:
            if (stored != storageVersion) {
                StyledToast.showError(context, R.string.msgRstrVers, 
                    R.string.srScores, stored, storageVersion);
            } else {
                input.readInt();
                input.readInt();
                entries.clear();
                short count = input.readShort();
                // All stored entries are deserialized to keep the stream position consistent, but
                // only the first five are kept.
                for (int i=0; i<count; i++) {
                    Map map = (Map)input.readObject();
                    ScoreEntry entry = new ScoreEntry(map);
                    if (i < 5) entries.add(entry); // keep 1-5
                }
            }
        } catch (FileNotFoundException e) {
            // no saved file yet, nothing to report.
        } catch (Exception e) {
            e.printStackTrace();
            StyledToast.showException(context, e, R.string.msgRstrFail, R.string.srScores);
            context.deleteFile(filename);
        }
        // Close errors on read are ignored because the data has already been consumed.
        if (input != null) try { input.close(); } catch (Exception e) 
        {  }
        if (file != null) try { file.close(); } catch (Exception e) 
        {  }
    }


    /** Saves entries to the file 'ScoresX.dat' (X is the slot). */
    public final boolean save() {
        boolean ok = true;
        ObjectOutputStream output = null;
        String filename = String.format("Scores%d.dat", slot);
        Context context = this.context;
        try {
            output = new ObjectOutputStream(new GZIPOutputStream(
                cipher.encryptStream(context.openFileOutput(filename, Context.MODE_PRIVATE))));
            // format version:
            output.writeShort(storageVersion);
            // reserved:
            output.writeInt(0);
            output.writeInt(0);
            //
            output.writeShort(entries.size());
            Iterator iterator = entries.iterator();
            for (; iterator.hasNext();) {
                ScoreEntry entry = (ScoreEntry) iterator.next();
                output.writeObject(entry.values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            StyledToast.showException(context, e, R.string.msgSaveFail, R.string.srScores);
            ok = false;
        }
        if (output != null) try { output.close(); } catch (Exception e) 
        { e.printStackTrace(); if (ok) { StyledToast.showException(context, e, R.string.msgSaveFail, R.string.srScores); return false; } }
        return ok;
    }


}
