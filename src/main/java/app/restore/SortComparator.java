/*
 * Orders restore-list entries by the criterion kind selects, all ascending: 0 compares start
 * times, 1 compares save times, and 2 compares rounds, then deals on a tie, then lead suits. Kinds
 * 0 to 2 need SaveSummary arguments. Any other kind treats both arguments as PlayingCard and
 * orders them by descending toString text.
 */
package app.restore;

import com.calnozo.kingsolo.data.PlayingCard;

import java.util.Comparator;

public final class SortComparator implements Comparator {

    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        switch (kind) {
            case 0: {
                SaveSummary gameL = (SaveSummary) lhs;
                SaveSummary gameR = (SaveSummary) rhs;
                long delta = gameL.started - gameR.started;
                // The sign of the long difference is returned rather than the difference cast to
                // int: a gap of 4,294,967,296 ms would cast to 0 and compare as equal.
                return delta > 0 ? 1 : delta < 0 ? -1 : 0;
            }
            case 1: {
                SaveSummary gameL = (SaveSummary) lhs;
                SaveSummary gameR = (SaveSummary) rhs;
                long delta = gameL.saved - gameR.saved;
                return delta > 0 ? 1 : delta < 0 ? -1 : 0;
            }
            case 2: {
                SaveSummary gameL = (SaveSummary) lhs;
                SaveSummary gameR = (SaveSummary) rhs;
                int delta = gameL.roundIndex - gameR.roundIndex;
                int rtn = delta > 0 ? 1 : delta < 0 ? -1 : 0;
                if (rtn == 0) {
                    delta = gameL.dealIndex - gameR.dealIndex;
                    rtn = delta > 0 ? 1 : delta < 0 ? -1 : 0;
                    if (rtn == 0) {
                        delta = gameL.leadSuit - gameR.leadSuit;
                        rtn = delta > 0 ? 1 : delta < 0 ? -1 : 0;
                    }
                }
                return rtn;
            }
            default: {
                PlayingCard cardL = (PlayingCard) lhs;
                PlayingCard cardR = (PlayingCard) rhs;
                String nameL = cardL.toString();
                String nameR = cardR.toString();
                // The arguments are swapped in compareTo, so a card whose text is "B" sorts before
                // one whose text is "A".
                int result = nameR.compareTo(nameL);
                return result;
            }
        }
    }
}
