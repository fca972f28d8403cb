// Stands in for the maker's commons library, which cannot be had: an insertion-ordered map.
package com.garnolor.dqc.commons.util;

import java.util.LinkedHashMap;

/**
 * A map that iterates in insertion order.
 */
public class ListMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
