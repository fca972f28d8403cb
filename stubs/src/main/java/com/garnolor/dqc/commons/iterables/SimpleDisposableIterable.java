// Stands in for the maker's commons library, which cannot be had: a disposable iterable over a collection.
package com.garnolor.dqc.commons.iterables;

import java.util.Collection;
import java.util.Iterator;

/**
 * A disposable iterable over a collection in memory; dispose has nothing to release.
 */
public class SimpleDisposableIterable<T> implements IDisposableIterable<T> {

    private final Collection<T> items;

    public SimpleDisposableIterable(Collection<T> items) {
        this.items = items;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public void dispose() {
        // nothing to release
    }
}
