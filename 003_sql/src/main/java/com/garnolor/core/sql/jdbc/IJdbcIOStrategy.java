package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Converts one column or parameter between JDBC and Java values; every implementation maps SQL
 * NULL to Java null both ways.
 */
public interface IJdbcIOStrategy
{
	public abstract int getSqlType();

	// conversion to data types based on the type of reading object
	public Object fromResultSet(int index, ResultSet rs) throws SQLException;

	// conversion obtained from statement based on data type of reading object
	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException;

	// type conversion base on inserting objekt from  statement
	public void toSqlStatement(int index, Object o,PreparedStatement statement)  throws SQLException;
}
