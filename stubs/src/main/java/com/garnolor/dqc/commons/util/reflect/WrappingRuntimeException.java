// Stands in for the maker's commons library, which cannot be had: an unchecked wrapper.
package com.garnolor.dqc.commons.util.reflect;

/**
 * Carries a checked exception through code that cannot declare it.
 */
public class WrappingRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WrappingRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrappingRuntimeException(Throwable cause) {
        super(cause);
    }
}
