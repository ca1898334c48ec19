/*
 * Wraps delegate and negates its result when reversed is set; delegate must be assigned before
 * compare is called.
 */
package app.compat;

import java.util.Comparator;

public final class ReversedComparator implements Comparator {

    public Comparator delegate;
    public boolean reversed;

    @Override
    public final int compare(Object o1, Object o2) {

        int deltaCompare = delegate.compare(o1, o2);

        return reversed ? -deltaCompare : deltaCompare;
    }
}
