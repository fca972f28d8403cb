// Stands in for the maker's commons library, which cannot be had: a map holding its values weakly.
package com.garnolor.dqc.commons.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The reverse of WeakHashMap: keys are held strongly, values weakly. Once a value is collected its
 * entry is gone. Null values are not accepted.
 */
public class WeakReversedHashMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, ValueRef<K, V>> refs = new HashMap<K, ValueRef<K, V>>();
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

    private static class ValueRef<K, V> extends WeakReference<V> {
        private final K key;

        ValueRef(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    @Override
    public V get(Object key) {
        purge();
        ValueRef<K, V> ref = refs.get(key);
        return ref == null ? null : ref.get();
    }

    @Override
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    @Override
    public V put(K key, V value) {
        if (value == null) {
            throw new NullPointerException("null value");
        }
        purge();
        ValueRef<K, V> old = refs.put(key, new ValueRef<K, V>(key, value, queue));
        return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
        purge();
        ValueRef<K, V> old = refs.remove(key);
        return old == null ? null : old.get();
    }

    @Override
    public void clear() {
        refs.clear();
        while (queue.poll() != null) {
            // drop the stale references
        }
    }

    /**
     * Entries whose values are still reachable; each entry holds its value strongly.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        purge();
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new LiveEntryIterator();
            }

            @Override
            public int size() {
                int n = 0;
                for (ValueRef<K, V> ref : refs.values()) {
                    if (ref.get() != null) {
                        n++;
                    }
                }
                return n;
            }
        };
    }

    /**
     * Drops the entries whose values were collected.
     */
    @SuppressWarnings("unchecked")
    private void purge() {
        ValueRef<K, V> ref;
        while ((ref = (ValueRef<K, V>) queue.poll()) != null) {
            refs.remove(ref.key, ref);
        }
    }

    /**
     * Walks the entries, skipping those whose value was collected.
     */
    private class LiveEntryIterator implements Iterator<Map.Entry<K, V>> {
        private final Iterator<Map.Entry<K, ValueRef<K, V>>> it = refs.entrySet().iterator();
        private Map.Entry<K, V> next;

        @Override
        public boolean hasNext() {
            while (next == null && it.hasNext()) {
                Map.Entry<K, ValueRef<K, V>> e = it.next();
                V value = e.getValue().get();
                if (value != null) {
                    next = new AbstractMap.SimpleImmutableEntry<K, V>(e.getKey(), value);
                }
            }
            return next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Map.Entry<K, V> e = next;
            next = null;
            return e;
        }

        @Override
        public void remove() {
            if (next != null) {
                // hasNext already moved the underlying iterator past the entry last returned
                throw new IllegalStateException("remove after hasNext is not supported");
            }
            it.remove();
        }
    }
}
