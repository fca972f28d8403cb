package com.garnolor.core.persistence.v2;

/**
 * The Class AtaDbException.
 *
 */
public class AtaDbException extends Exception {
     
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -8957816999116191387L;

    /**
     * Instantiates a new ata db exception.
     *
     * @param message the message
     */
    public AtaDbException(String message) {
        super(message);
    }

    /**
     * Instantiates a new ata db exception.
     *
     * @param cause the cause
     */
    public AtaDbException(Throwable cause) {
        // With only a cause, getMessage() returns the cause's toString(), as Throwable defines.
        super(cause);
    }

    /**
     * Instantiates a new ata db exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public AtaDbException(String message, Throwable cause) {
        super(message, cause);
    }

}
