package com.garnolor.core.sql.database;

/**
 * A column as the SQL templates see it: a name and a database type text. The templates read both
 * as it.name and it.type, so the getters stay public.
 */
public class TableColumn {

	private String name;
	private String type;

	public TableColumn(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
