/*
 * Walks an UpArray by index with one cursor that sits between elements: next reads at the cursor
 * and then moves right, while previous moves left and then reads.
 */
package com.valvavan.core;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Read-only iterator over an UpArray; size is read on every step.
 */
final class UpArrayIterator<T> implements ListIterator<T> {

    private final UpArray<T> array;
    /**
     * Starts at 0, before the first element.
     */
    private int position;

    UpArrayIterator(UpArray<T> array) {
        this.array = array;
    }

    @Override
    public boolean hasNext() {
        return position < array.size();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Post-increment: with position 2, element 2 is returned and the cursor becomes 3, so
        // nextIndex is then 3 and previousIndex 2.
        return array.get(position++);
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public T previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Pre-decrement, so calling previous right after next returns the same element again.
        return array.get(--position);
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(T t) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(T t) {
        throw new UnsupportedOperationException();
    }
}
