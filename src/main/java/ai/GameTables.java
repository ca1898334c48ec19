/*
 * Maps small integer codes, starting at 1, to fixed values through switch tables. The tables give
 * directions, rank orders, score bonuses, short labels, Android string, view and theme resource
 * ids, and speed factors. Any code outside a table's cases reaches throw null, which raises a
 * NullPointerException, so each method also acts as a range check for its own codes.
 */
package ai;

import com.calnozo.kingsolo.R;

public abstract class GameTables
{
    /**
     * Accepts codes 1 to 8: 2 gives 1, 4 gives 2, and every other code in range gives -1.
     */
    public static int direction(final int statusInt)
    {
        switch(statusInt)
        {
            case 1:
                return -1;
            case 2:
                return 1;
            case 3:
                return -1;
            case 4:
                return 2;
            case 5:
            case 6:
            case 7:
            case 8:
                return -1;
            default:
                throw null;
        }
    }

    /**
     * Returns the code itself, except that 4 and 6 trade places, so 4 gives 6 and 6 gives 4.
     */
    public static int rankOrder(final int statusInt)
    {
        switch(statusInt)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 6;
            case 5:
                return 5;
            case 6:
                return 4;
            case 7:
                return 7;
            case 8:
                return 8;
            default:
                throw null;
        }
    }

    /**
     * Returns codes 1 to 8 unchanged and rejects any other value, so its only effect is the range
     * check.
     */
    public static int identityRank(final int statusInt)
    {
        switch(statusInt)
        {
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
            case 8:
                return 8;
            default:
                throw null;
        }
    }

    /**
     * Accepts codes 1 to 10: 2 and 3 give 1 and 2, 7 and 8 give -1 and -2, 9 and 10 give -10, and
     * the rest give 0.
     */
    public static int scoreBonus(final int statusInt)
    {
        switch(statusInt)
        {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
            case 5:
            case 6:
                return 0;
            case 7:
                return -1;
            case 8:
                return -2;
            case 9:
            case 10:
                return -10;
            default:
                throw null;
        }
    }

    /**
     * Covers only codes 1 to 7, so code 8, which direction and rankOrder accept, throws here.
     */
    public static String abbreviation(final int statusInt)
    {
        switch(statusInt)
        {
            case 1:
                return "TT";
            case 2:
                return "TW";
            case 3:
                return "ST";
            case 4:
                return "SW";
            case 5:
                return "HI";
            case 6:
                return "SC";
            case 7:
                return "BL";
            default:
                throw null;
        }
    }

    /**
     * Codes 1 to 10 map to string resources in R.string.
     */
    public static int labelRes(final int statusInt)
    {
        switch(statusInt)
        {
            case 1:
                return R.string.pk5;
            case 2:
                return R.string.pkSF;
            case 3:
                return R.string.pk4;
            case 4:
                return R.string.pkFH;
            case 5:
                return R.string.pkF;
            case 6:
                return R.string.pkS;
            case 7:
                return R.string.pk3;
            case 8:
                return R.string.pkTP;
            case 9:
                return R.string.pk2;
            case 10:
                return R.string.pkN;
            default:
                throw null;
        }
    }

    /**
     * Codes 1 to 8 map to view ids in R.id.
     */
    public static int buttonId(final int rawRes)
    {
        switch(rawRes)
        {
            case 1:
                return R.id.gmChart;
            case 2:
                return R.id.mmStngs;
            case 3:
                return R.id.gmPrevTrk;
            case 4:
                return R.id.gmNextTrk;
            case 5:
                return R.id.mmInfo;
            case 6:
                return R.id.gmSave;
            case 7:
                return R.id.gmSndTxt;
            case 8:
                return R.id.gmSpeak;
            default:
                throw null;
        }
    }

    /**
     * Code 1 gives 0, and codes 2 and 3 return fixed resource values written as literals.
     */
    public static int themeRes(final int optionIdRes)
    {
        switch(optionIdRes)
        {
            case 1:
                return 0;
            case 2:
                return 2131034169;
            case 3:
                return 2131034170;
            default:
                throw null;
        }
    }

    /**
     * Any non-null argument raises ClassCastException, while null passes silently.
     */
    public static void assertNull(Object o)
    {
        if(o != null)
            throw new ClassCastException();
    }

    /**
     * Code 1 halves the speed, 2 keeps it and 3 doubles it.
     */
    public static float speedFactor(final int speedTag)
    {
        switch(speedTag)
        {
            case 1:
                return 0.5f;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                throw null;
        }
    }
}
