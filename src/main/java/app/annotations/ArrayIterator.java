/*
 * Walks a fixed Object array from front to back as a plain Iterator. position counts the elements
 * already returned, and size is read once from the array length.
 */
package app.annotations;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayIterator implements Iterator {
    public final Object[] objs;
    public int position = 0;
    public final int size;

    public ArrayIterator(Object[] arr) {
        this.objs = arr;
        this.size = arr.length;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.position < this.size;
    }

    @Override // java.util.Iterator
    public final Object next() {
        int i = this.position;
        // Past the end, next throws instead of indexing out of bounds. With size 3, the fourth
        // call sees i == 3 and throws NoSuchElementException.
        if (i < this.size) {
            this.position = i + 1;
            return this.objs[i];
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
