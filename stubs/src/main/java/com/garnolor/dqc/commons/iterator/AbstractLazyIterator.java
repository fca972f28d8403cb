// Stands in for the maker's commons library, which cannot be had: a lazily loading iterator.
package com.garnolor.dqc.commons.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that loads its elements one at a time through loadNextElement, where null ends the
 * iteration. hasNext loads one element ahead, at most once until next takes it; next hands over
 * that element and loads nothing more. Once loadNextElement has returned null it is not called
 * again. It is its own Iterable, so it can be walked once in a for-each loop.
 */
public abstract class AbstractLazyIterator<T> implements Iterator<T>, Iterable<T> {

    private T loaded;
    private boolean ended;

    /**
     * The next element, or null when there is none.
     */
    protected abstract T loadNextElement();

    @Override
    public boolean hasNext() {
        if (loaded == null && !ended) {
            loaded = loadNextElement();
            ended = loaded == null;
        }
        return loaded != null;
    }

    @Override
    public T next() {
        if (loaded == null && !ended) {
            loaded = loadNextElement();
            ended = loaded == null;
        }
        if (loaded == null) {
            throw new NoSuchElementException();
        }
        T element = loaded;
        loaded = null;
        return element;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove");
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }
}
