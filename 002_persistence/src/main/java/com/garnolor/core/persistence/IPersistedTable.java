package com.garnolor.core.persistence;

/**
 * Object which represents registered table definition.
 * Can be used for SQL operations.
 */
public interface IPersistedTable {

	/**
	 * Returns ColumnInfo object of specified column name
	 * @param colName name of the column
	 * @return
	 */
	public PersistenceColumnInfo getColumnByName(String colName);

}
