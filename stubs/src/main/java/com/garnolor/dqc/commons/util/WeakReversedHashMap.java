// Stands in for the maker's commons library, which cannot be had: a map holding its values weakly.
package com.garnolor.dqc.commons.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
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

    /**
     * A snapshot of the entries whose values are still reachable.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        purge();
        Set<Map.Entry<K, V>> live = new HashSet<Map.Entry<K, V>>();
        for (Map.Entry<K, ValueRef<K, V>> e : refs.entrySet()) {
            V value = e.getValue().get();
            if (value != null) {
                live.add(new AbstractMap.SimpleImmutableEntry<K, V>(e.getKey(), value));
            }
        }
        return live;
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
}
