package com.garnolor.core.persistence;

/**
 * Represents logic variant of the row.
 *
 */
public interface ITableRow {

	/**
	 * Retrieves row's value for particular column
	 *
	 * @param columnName
	 * @return
	 */
	public Object getValue(String columnName);

	/**
	 * Sets row's value for particular column
	 *
	 * @param columnName
	 * @param value
	 */
	public void setValue(String columnName, Object value);

	/**
	 * Marks this row as deleted
	 */
	public void delete();

	/**
	 * @return TRUE if any value in this row has applied read conversion.
	 */
	public boolean hasReadConversionFlag();
}
