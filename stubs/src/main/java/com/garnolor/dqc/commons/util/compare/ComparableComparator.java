// Stands in for the maker's commons library, which cannot be had: a comparator over Comparables.
package com.garnolor.dqc.commons.util.compare;

import java.util.Comparator;

/**
 * Compares Comparables by their natural order, null before any value. Two values that are not
 * mutually comparable throw ClassCastException.
 */
public class ComparableComparator implements Comparator<Object> {

    public static final ComparableComparator INSTANCE = new ComparableComparator();

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object a, Object b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
