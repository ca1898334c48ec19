/*
 * Wraps a map of game values keyed by abbreviations from GameTables and orders entries by value 7,
 * with value 4 deciding ties in reverse.
 */
package app.scoring;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ai.GameTables;
import app.game.util.MenuUtils;

/**  
 * Record representing gameplay information
 */
public final class ScoreEntry implements Comparable {

    public final Map values;


    public ScoreEntry() {
        // Initial capacity is the length of the array MenuUtils.copyIds(7) returns.
        values = new HashMap(
            MenuUtils.copyIds(7).length);
    }


    public final int compareWith(ScoreEntry that) {
        // Both entries need Number values for ids 7 and 4, or unboxing the null from getValue
        // throws; for example, 120 against 95 gives 25, clamped to 1.
        int cmp = ((Number)  this.getValue(7)).intValue() -
                  ((Number)  that.getValue(7)).intValue();
        if (cmp > 0) cmp = 1; else if (cmp < 0) cmp = -1;
        // ties are broken by value 4, compared in reverse:
        if (cmp == 0) {
            // Reversed: this 10 and that 30 give 20, so cmp becomes 1 and the entry with the
            // smaller value 4 sorts after the other.
            long c = ((Number) that.getValue(4)).longValue() -
                     ((Number)  this.getValue(4)).longValue();
            if (c > 0) cmp = 1; else if (c < 0) cmp = -1;
        }
        return cmp;
    }


    @Override
    public final int compareTo(Object ob) {
        return compareWith((ScoreEntry)ob);
    }


    /** Constructor used by ScoreTable when loading. */
    public ScoreEntry(Map map) {
        // Keeps the given map itself, so later changes to it show through getValue.
        values = map;
    }


    public final Serializable getValue(int id) {
        String name = GameTables.abbreviation(id);
        return (Serializable)values.get(name);
    }
}
