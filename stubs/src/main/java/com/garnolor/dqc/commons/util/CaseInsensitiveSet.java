// Stands in for the maker's commons library, which cannot be had: a set of case-insensitive strings.
package com.garnolor.dqc.commons.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of strings whose membership ignores case. An element keeps the spelling it was first
 * added with, and iteration follows insertion order.
 */
public class CaseInsensitiveSet extends AbstractSet<String> {

    /**
     * Folded element to its first spelling.
     */
    private final Map<String, String> elements = new LinkedHashMap<String, String>();

    /**
     * Adds the element unless one differing only in case is already there.
     */
    @Override
    public boolean add(String s) {
        String folded = CaseInsensitiveKeyMap.fold(s);
        if (elements.containsKey(folded)) {
            return false;
        }
        elements.put(folded, s);
        return true;
    }

    @Override
    public boolean contains(Object o) {
        return (o == null || o instanceof String) && elements.containsKey(CaseInsensitiveKeyMap.fold(o));
    }

    @Override
    public Iterator<String> iterator() {
        return elements.values().iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
