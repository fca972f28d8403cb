// Stands in for the maker's commons library, which cannot be had: an iterable holding resources.
package com.garnolor.dqc.commons.iterables;

/**
 * An iterable over resources (a result set, say) that dispose releases.
 */
public interface IDisposableIterable<T> extends Iterable<T> {

    void dispose() throws Exception;
}
