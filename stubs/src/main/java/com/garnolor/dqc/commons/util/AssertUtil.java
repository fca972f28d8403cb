// Stands in for the maker's commons library, which cannot be had: argument checks.
package com.garnolor.dqc.commons.util;

/**
 * Argument checks that fail with an unchecked exception.
 */
public class AssertUtil {

    /**
     * Throws IllegalArgumentException with the given message when value is null.
     */
    public static void assertNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
