package com.garnolor.core.persistence;

/**
 * Defines how new column definitions are treated.
 */
public enum PersistenceProcessingMode {

	/**
	 * It processes only column type changes.
	 * New columns are not added, intermediate indexes and not modified.
	 */
	ALTER_COLUMNS,

	/**
	 * It processes the full alteration of the table.
	 */
	ALTER_ALL

}
