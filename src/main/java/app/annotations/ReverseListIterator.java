/*
 * Adapts a ListIterator to run backwards: hasNext, next and remove forward to hasPrevious,
 * previous and remove. delegate must be set before any call, and iteration starts wherever its
 * cursor stands.
 */
package app.annotations;

import java.util.Iterator;
import java.util.ListIterator;

public final class ReverseListIterator implements Iterator {
    public ListIterator delegate;

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.delegate.hasPrevious();
    }

    @Override // java.util.Iterator
    public final Object next() {
        return this.delegate.previous();
    }

    @Override // java.util.Iterator
    public final void remove() {
        this.delegate.remove();
    }
}
