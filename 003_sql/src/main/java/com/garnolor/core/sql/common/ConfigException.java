package com.garnolor.core.sql.common;

/**
 * Thrown when a configuration file, such as a database module or a persistence descriptor, cannot
 * be read or is invalid.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
