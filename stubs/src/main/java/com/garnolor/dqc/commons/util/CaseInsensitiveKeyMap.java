// Stands in for the maker's commons library, which cannot be had: a map with case-insensitive keys.
package com.garnolor.dqc.commons.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A map with String keys whose lookups ignore case. A key keeps the spelling it was first put
 * with, and iteration follows insertion order.
 */
public class CaseInsensitiveKeyMap<V> extends AbstractMap<String, V> {

    /**
     * Folded key to the entry holding the first spelling.
     */
    private final Map<String, Map.Entry<String, V>> entries = new LinkedHashMap<String, Map.Entry<String, V>>();

    static String fold(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : null;
    }

    @Override
    public V get(Object key) {
        Map.Entry<String, V> e = lookup(key);
        return e == null ? null : e.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return lookup(key) != null;
    }

    /**
     * Replaces the value under a key that differs only in case, keeping that key's spelling.
     */
    @Override
    public V put(String key, V value) {
        Map.Entry<String, V> e = entries.get(fold(key));
        if (e != null) {
            return e.setValue(value);
        }
        entries.put(fold(key), new AbstractMap.SimpleEntry<String, V>(key, value));
        return null;
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Set<Map.Entry<String, V>> entrySet() {
        return new AbstractSet<Map.Entry<String, V>>() {
            @Override
            public Iterator<Map.Entry<String, V>> iterator() {
                return entries.values().iterator();
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }

    private Map.Entry<String, V> lookup(Object key) {
        if (!(key == null || key instanceof String)) {
            return null;
        }
        return entries.get(fold(key));
    }
}
