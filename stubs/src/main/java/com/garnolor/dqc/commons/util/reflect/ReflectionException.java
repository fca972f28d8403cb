// Stands in for the maker's commons library, which cannot be had: a reflection failure.
package com.garnolor.dqc.commons.util.reflect;

/**
 * Checked failure of reflective access, such as a missing setter.
 */
public class ReflectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReflectionException(String message) {
        super(message);
    }

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
