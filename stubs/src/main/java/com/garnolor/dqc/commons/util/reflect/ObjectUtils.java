// Stands in for the maker's commons library, which cannot be had: object helpers.
package com.garnolor.dqc.commons.util.reflect;

/**
 * Object helpers.
 */
public class ObjectUtils {

    /**
     * Null-safe equals: two nulls are equal, a null and a value are not.
     */
    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
