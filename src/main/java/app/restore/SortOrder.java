/*
 * Names the save-list sort orders, each bound to the SortComparator kind that implements it.
 */
package app.restore;

import java.util.Comparator;

public enum SortOrder {
    STARTED(new SortComparator(0)),
    SAVED(new SortComparator(1)),
    DETAILS(new SortComparator(2));

    public final Comparator comparator;

    SortOrder(Comparator comparator) {
        this.comparator = comparator;
    }
}
