/*
 * Pairs an index name with its column names; the array is stored and returned as passed, without a
 * copy.
 */
package com.garnolor.core.sql.database;

public class TableIndex {
	
	private String name;
	private String[] columnNames;
	
	public TableIndex(String name, String[] columns) {
		this.name = name;
		this.columnNames = columns;
	}
	
	public String getName() {
		return name;
	}
	
	public String[] getColumnNames() {
		return columnNames;
	}
}
