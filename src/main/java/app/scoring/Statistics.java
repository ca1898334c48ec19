package app.scoring;

import android.content.Context;

import com.calnozo.kingsolo.R;

import app.anim.CipherWrapper;
import app.game.toast.StyledToast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**  
 * A wrapper over hash map, to trace different game statistics.
 */
public final class Statistics {

    /**  Encryption key, shared with other classes. */
    public static final byte[] key = new byte[16]; // key placeholder

    /** Statistic values, keyed by symbol. */
    public Map stats;
    public final CipherWrapper cipher;


    /** Creates a new, empty statistics store. */
    public Statistics() {
        stats  = new HashMap(StatKind.count);
        cipher = new CipherWrapper(key, null);
    }


    /**
     * Retrieves the current value from a specified statistic.
     * Values are calculated on demand.
     */
    public final int get(StatKind stat) {
        // Balance and SkillRatio are computed from other statistics; every other kind is read from
        // the map, defaulting to 0.
        switch (stat) {
        case Balance:
            // award minus penalty:
            return get(StatKind.Award)
                 - get(StatKind.Penalty);
        case SkillRatio:
            // skill value per game, scaled by 25:
            int games = get(StatKind.Games);
            // Integer division after scaling, e.g. SkillValue 10 over 4 games gives 25 * 10 / 4 =
            // 62; zero games yields 0 rather than a division error.
            return games == 0? 0 : 25 * get(StatKind.SkillValue) / games;
        }
        Integer stored = (Integer)stats.get(stat.symbol);
        return stored != null ? stored.intValue() : 0;
    }


    /** Increments one of the statistics by the specified amount. */
    public final void add(StatKind stat, int value) {
        Character symb = stat.symbol;
        Integer stored = (Integer)stats.get(symb);
        // A missing value counts as 0; the sum may overflow int silently.
        stats.put(symb, Integer.valueOf((stored == null ? 0 : stored.intValue()) + value));
    }


    /**
     * Loads statistics from the file 'Statistics.dat'.
     */
    public final void load(Context context) {
        ObjectInputStream in = null;
        FileInputStream file = null;
        try {
            in = new ObjectInputStream(new GZIPInputStream(
                cipher.decryptStream(file = context.openFileInput("Statistics.dat"))));
            int version = in.readInt();
            // On a version mismatch the existing map is kept and an error is shown.
            if (version != 1) {
                StyledToast.showError(context, R.string.msgRstrVers, 
                    R.string.srStats, version, 1);
            } else {
                // Replaces the whole map, so values added before loading are discarded.
                stats = (Map)in.readObject();
            }
        } catch (FileNotFoundException e) {
            // no saved file yet, nothing to report.
        } catch (Exception e) {
            e.printStackTrace();
            StyledToast.showException(context, e, R.string.msgRstrFail, R.string.srStats);
            context.deleteFile("Statistics.dat");
        }
        if (in != null) try { in.close(); } catch (Exception e) 
        { }
        if (file != null) try { file.close(); } catch (Exception e) 
        { }
    }

    /**
     * Saves statistics to the file 'Statistics.dat'.
     */
    public final boolean save(Context context) {
        boolean ok = true;
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new GZIPOutputStream(
                cipher.encryptStream(context.openFileOutput("Statistics.dat", Context.MODE_PRIVATE))));
            out.writeInt(1); // version
            out.writeObject(stats);
        } catch (Exception e) {
            e.printStackTrace();
            StyledToast.showException(context, e, R.string.msgSaveFail, R.string.srStats);
            ok = false;
        }
        if (out != null) try { out.close(); } catch (Exception e) 
        { e.printStackTrace(); return false; }
        return ok;
    }

}
