/*
 * Checked exception raised by persistence layers; the message-only constructor passes a null cause
 * to the two-argument one.
 */
package com.garnolor.core.persistence;

/**
 * Exception thrown from persistence layers
 */
public class PersistenceLayerException extends Exception {

	private static final long serialVersionUID = 7263473787962541963L;

	public PersistenceLayerException(String reason) {
		this(reason, null);
	}

	public PersistenceLayerException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
