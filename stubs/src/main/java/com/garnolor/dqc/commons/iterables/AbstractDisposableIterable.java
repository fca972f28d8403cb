// Stands in for the maker's commons library, which cannot be had: a lazily loading disposable iterable.
package com.garnolor.dqc.commons.iterables;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;

import java.util.Iterator;

/**
 * A disposable iterable whose items come one at a time from loadNextItem, where null ends them.
 * Every iterator draws from the same source, so the items can be walked once. Subclasses say in
 * dispose how their source is released.
 */
public abstract class AbstractDisposableIterable<T> implements IDisposableIterable<T> {

    /**
     * The next item, or null when there is none.
     */
    protected abstract T loadNextItem();

    @Override
    public Iterator<T> iterator() {
        return new AbstractLazyIterator<T>() {
            @Override
            protected T loadNextElement() {
                return loadNextItem();
            }
        };
    }
}
