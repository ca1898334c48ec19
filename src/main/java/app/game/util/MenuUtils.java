/*
 * Static lookups between small item and language numbers, starting at 1, and their resource ids,
 * plus checks that reject 0 or out-of-range values. Each lookup throws NullPointerException,
 * through throw null, for any number it does not list.
 */
package app.game.util;

import com.calnozo.kingsolo.R;

public abstract class MenuUtils {

    /**
     * Source array for copyIds; its length of 10 caps the count.
     */
    public static final int[] defaultIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /**
     * Language numbers 1 to 4, in the same order as localeCode.
     */
    public static int flagId(final int langId) {
            switch (langId) {
                case 1:
                    return R.id.flg_en;
                case 2:
                    return R.id.flg_es;
                case 3:
                    return R.id.flg_fr;
                case 4:
                    return R.id.flg_ru;
                default:
                    throw null;
            }
    }

    public static String localeCode(final int langId) {
            switch (langId) {
                case 1:
                    return "en";
                case 2:
                    return "es";
                case 3:
                    return "fr";
                case 4:
                    return "ru";
                default:
                    throw null;
            }
    }

    /**
     * Item numbers 1 to 7 map to menu view ids, and titleResId maps the same numbers to title
     * strings.
     */
    public static int menuItemId(final int itemId) {
            switch (itemId) {
                case 3:
                    return R.id.mmConn;
                case 6:
                    return R.id.mmInfo;
                case 1:
                    return R.id.mmNew;
                case 2:
                    return R.id.mmSaved;
                case 5:
                    return R.id.mmStats;
                case 4:
                    return R.id.mmStngs;
                case 7:
                    return R.id.mmReg;
                default:
                    throw null;
            }
    }

    public static int titleResId(final int itemId) {
            switch (itemId) {
                case 3:
                    return R.string.mmConn;
                case 6:
                    return R.string.mmInfo;
                case 1:
                    return R.string.mmNew;
                case 2:
                    return R.string.mmSaved;
                case 5:
                    return R.string.mmStats;
                case 4:
                    return R.string.mmStngs;
                case 7:
                    return R.string.mmReg;
                default:
                    throw null;
            }
    }

    /**
     * Rejects 0 as the first value, then compares; y may be 0.
     */
    public static boolean equalsChecked(final int x, final int y) {
            if (x == 0)
                throw null;
            return x == y;
    }

    /**
     * Both values must be non-zero; for example 5 and 2 give 3.
     */
    public static int subtractChecked(final int x, final int y) {
            if (x == 0 || y == 0)
                throw null;
            return x - y;
    }

    /**
     * Turns a number counted from 1 into an index from 0, so 1 gives 0 and 0 throws.
     */
    public static int toZeroBased(final int x) {
            if (x == 0)
                throw null;
            return x - 1;
    }

    /**
     * Returns 1 to 7 unchanged and throws for anything else.
     */
    public static int validateIndex(final int index) {
            switch (index) {
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                case 4:
                    return 4;
                case 5:
                    return 5;
                case 6:
                    return 6;
                case 7:
                    return 7;
                default:
                    throw null;
            }
    }

    /**
     * Returns a new array holding 1 to count; count must be 0 to 10, as more makes
     * System.arraycopy throw IndexOutOfBoundsException.
     */
    public static int[] copyIds(final int count) {
            final int[] itemIds = new int[count];
            System.arraycopy(defaultIds, 0, itemIds, 0, count);
            return itemIds;
    }

}
