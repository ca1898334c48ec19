package app.scoring;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.calnozo.kingsolo.R;

import app.compat.DeviceCompat;
import app.anim.CipherWrapper;
import app.game.settings.Settings;
import app.game.toast.StyledToast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Loads, stores and provides access to achievements.
 */
public final class AchievManager {

    /**  Stream cipher, shared with other classes. */
    public static final CipherWrapper cipher;
    static {
        /*  This key must match the one used */
        /*  in the other classes!            */
        byte[] key  = new byte[16]; // key placeholder
        // Built once per class load and shared, so every file it reads must use the same key.
        cipher = new CipherWrapper(key, null);
    }

    //  STORAGE FORMAT VERSION  --------------------
    /**  Compatibility with older/newer versions.  */
    /**  Current (version 1) storage format:       */
    /**  [storage version] int                     */
    /**  [reserved] byte x 11                      */
    /**  [achievement count] byte, 0 ... N         */
    /**  [for each achievement] {                  */
    /**      symbol) char                          */
    /**      reserved) byte x 4                    */
    /**      last update time) long                */
    /**      unlock time) long                     */
    /**      counted value) int                    */
    /**      unlocked flag) boolean                */
    /**      notified flag) boolean                */
    /**  }                                         */
    /**                                            */
    private static final int storageVersion = 1;
    //  -------------------------------------------

    /** Needed for dialogs and toasts. */
    public final Context context;

    /** Needed to get string resources. */
    public final Resources resources;

    /** Reference to user settings. */
    public final Settings settings;

    /** Achievement records, keyed by symbol. */
    public final HashMap records;


    /**
     * Returns null when there is no record, no progress yet, or the goal is already reached;
     * otherwise formats the count and percentage, e.g. 150 of 300 gives 150 and 50.0.
     */
    public final String formatProgress(int fmt, Achiev achiev) {
        AchievRecord rec = getRecord(achiev);
        if (rec == null) {
            achiev.name();
            return null;
        }
        int p = rec.progress;
        if (p <= 0 || p >= achiev.goal) {
            achiev.name();
            return null;
        }
        return resources.getString(fmt, p, p * 100.0F / achiev.goal);
    }


    public final StringBuilder buildUnlockMessage(Achiev achv) {
        return new StringBuilder().append(resources.getText(R.string.msgNewAchieve))
        .append(resources.getText(achv.titleRes));
    }


    //  COUNTER MANIPULATION  ----------------------
    public final AchievRecord getRecord(Achiev achiev) {
        // Autoboxes the symbol to a Character, which matches the keys written by getOrCreateRecord
        // and readAchievements.
        return (AchievRecord)records.get(achiev.symbol);
    }


    public final AchievRecord getOrCreateRecord(Achiev achiev) {
        Character    symb = achiev.symbol;
        AchievRecord rec  = (AchievRecord)records.get(symb);
        if (rec == null) {
            rec = new AchievRecord();
            records.put(symb, rec);
        }
        return rec;
    }


    /**
     * Returns 0 if unchanged, 1 if advanced past the goal already reached,
     * 2 if advanced below the goal, 3 if the goal was just reached.
     */
    public final int applyProgress(AchievRecord rec, Achiev achiev, int value) {
        // Progress is clamped to the cap, and a value that does not exceed the stored one is
        // ignored, so progress never decreases.
        long now  = System.currentTimeMillis();
        int  prgs = rec.progress; // old value
        int  upd  = Math.min(value, achiev.cap); // new value
        // advance achievement:
        if (upd > prgs) {
            // store new value:
            rec.progress = upd;
            // Updated on every advance, so it holds the time of the last change.
            rec.updateTime = now;
            final int goal = achiev.goal;
            // flag progress made below the goal:
            if (prgs < goal) {
                rec.notified = true;
                // Reached only on the single call that crosses the goal, so the unlock time and
                // broadcast happen once per achievement.
                if (upd >= goal) {
                    // record unlock time, emit change event:
                    rec.unlockTime = now;
                    DeviceCompat.sendActionBroadcast(context, "com.calnozo.kingsolo.action.ACHV_MODIFIED");
                    return 3;
                }
                return 2;
            }
            return 1;
        }
        // no change, report unmodified:
        return 0;
    }


    //  Advances "Music Fan", saves, and announces the unlock.
    public final void checkMusFan() {
        Achiev achiev = Achiev.MusFan;
        int res = addProgress(1, achiev);
        // Saves only when the counter moved; the toast appears only on the unlocking call and when
        // the save succeeded.
        if (res <= 0) return;
        if (save() && res >= 3 && settings.achvMsg.getBooleanValue())
            StyledToast.showText(context, buildUnlockMessage(achiev), Toast.LENGTH_LONG);
    }


    /**  Adds 'amount' to achievement progress counter.  */
    public final int addProgress(int amount, Achiev achiev) {
        AchievRecord rec = getOrCreateRecord(achiev);
        // Values above the cap are clamped by applyProgress, and a non-positive amount leaves the
        // record unchanged.
        return applyProgress(rec, achiev, rec.progress + amount);
    }

    //  STORAGE INPUT/OUTPUT  ----------------------
    /**
     * Loads achievements from persistent storage and creates manager.
     */
    public AchievManager (Context context, Settings settings) {
        this.context  = context;
        resources = context.getResources();
        this.settings = settings;
        //
        records = new HashMap(Achiev.values().length);
        //
        ObjectInputStream in = null;
        FileInputStream file = null;
        try {
            in = new ObjectInputStream(new GZIPInputStream(
                cipher.decryptStream(file = context.openFileInput("Achievements.dat"))));
            // The records map is filled as entries are read, so a failure partway through leaves
            // the entries read so far in place.
            readAchievements(context, in, records);
        } catch (FileNotFoundException e) {
            // no saved file yet, nothing to report.
        } catch (Exception e) {
            e.printStackTrace();
            StyledToast.showException(context, e, R.string.msgRstrFail, R.string.srAchiev);
            // An unreadable file is deleted, so the next save starts fresh instead of failing
            // again on every launch.
            context.deleteFile("Achievements.dat");
        }
        // The stream is closed outside the try so it is closed on both the success and error
        // paths; the file also when the stream could not be built.
        if (in != null) try { in.close(); } catch (Exception e)  {}
        if (file != null) try { file.close(); } catch (Exception e)  {}
    }


    /** Loads achievements from packed format. */
    public static boolean readAchievements(Context context, ObjectInputStream in, Map records) throws IOException {
        int varsn = in.readInt(); // version
        // Older versions are read with the current layout; only a newer version is refused,
        // leaving records empty.
        if (varsn > storageVersion) {
            StyledToast.showError(context, R.string.msgRstrVers, 
                R.string.srAchiev, varsn, storageVersion);
            return false;
        }
        // Skips the reserved bytes; the order and widths here must mirror writeAchievements
        // exactly.
        for (int i=0; i<11; i++) in.readByte();

        // The count is stored as one unsigned byte, so at most 255 records fit.
        int recln = in.readByte() & 255;
        for (int i=0; i<recln; i++) {
            Character symb = Character.valueOf(in.readChar());
            for (int i1=0; i1<4; i1++) in.readByte();
            AchievRecord rec = new AchievRecord();
            rec.updateTime = in.readLong();
            rec.unlockTime = in.readLong();
            rec.progress   = in.readInt();
            rec.unlocked   = in.readBoolean();
            rec.notified   = in.readBoolean();
            records.put(symb, rec);
        }
        return true;
    }


    /** Saves achievements in the packed format. */
    public final boolean save() {
        boolean ok = true;
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream( new GZIPOutputStream(
                cipher.encryptStream(context.openFileOutput("Achievements.dat", Context.MODE_PRIVATE))
            ));
            writeAchievements(out);
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        if (out != null) try { out.close(); } catch (Exception e) 
        { e.printStackTrace(); if (ok) return false; }
        return ok;
    }


    public final void writeAchievements(ObjectOutputStream out) throws IOException {
        out.writeInt(storageVersion);
        for (int i=0; i<11; i++) 
            out.writeByte(0);
        // Written as a single byte, matching the unsigned read in readAchievements.
        out.writeByte((byte)records.size());
        for (Map.Entry entry: (Set<Map.Entry>)((records.entrySet()))) {
            out.writeChar(((Character)entry.getKey()).charValue());
            AchievRecord rec = (AchievRecord)entry.getValue();
            for (int i = 0; i < 4; i++) {
                out.writeByte(0);
            }
            out.writeLong(rec.updateTime);
            out.writeLong(rec.unlockTime);
            out.writeInt(rec.progress);
            out.writeBoolean(rec.unlocked);
            out.writeBoolean(rec.notified);
        }
    }
    //  --------------------------------------------


    /** Marks a sub-bit in local counter and updates result.  */
    /** Used to count how many entities specified as 'source' 
        were seen, and advance the 'result' achievement when
        all bits of the source goal mask are set.            */
    public final int markBit(Achiev source, int bit, Achiev result) {
        // The bit must be 0 to 30 for the mask to fit the int counter without touching the sign
        // bit.
        int bm = 1 << bit;
        AchievRecord rec  = getOrCreateRecord(source);
        // check if bit was duplicate:
        int prgs = rec.progress;
        // Seeing the same bit again returns 0 and leaves both counters unchanged.
        if ((prgs & bm) != 0) {
            return 0;
        }
        // mark the bit in local counter:
        int upd = rec.progress = prgs | bm;
        // check if all bits achieved:
        int goal = source.goal;
        // Bits outside the goal mask are stored but ignored when checking completion.
        if ((upd & goal) == goal) {
            // progress the result in global counter
            return addProgress(1, result);
        }
        // some local bit set:
        return 1;
    }


}
