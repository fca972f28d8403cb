package com.garnolor.core.persistence;

/**
 * Definition of one column of a registered table: its logical type, and the size and precision
 * the database type is built with (DbModuleBean.NO_VALUE when unset). A non-null dbType is used as
 * the database type as it is.
 */
public class PersistenceColumnInfo {

	private String name;
	private PersistenceColumnType type;
	private int size;
	private int precision;
	private String dbType;

	public PersistenceColumnInfo(String name, PersistenceColumnType type, int size, int precision, String dbType) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.precision = precision;
		this.dbType = dbType;
	}

	public String getName() {
		return name;
	}

	public PersistenceColumnType getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public int getPrecision() {
		return precision;
	}

	public String getDbType() {
		return dbType;
	}
}
