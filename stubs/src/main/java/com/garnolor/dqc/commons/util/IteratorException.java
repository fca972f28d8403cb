// Stands in for the maker's commons library, which cannot be had: an iteration failure.
package com.garnolor.dqc.commons.util;

/**
 * Unchecked, so that Iterator methods can throw it.
 */
public class IteratorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IteratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
