/*
 * Reads integer columns as boxed Integer values and writes Integer arguments with setInt, using a
 * typed INTEGER NULL for null.
 */
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcIntegerStrategy implements IJdbcIOStrategy
{
	public static final JdbcIntegerStrategy INSTANCE  = new JdbcIntegerStrategy();
	
	private JdbcIntegerStrategy()
	{
	}
	
	public int getSqlType()
	{
		return Types.INTEGER;
	}

	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		int value =  statement.getInt(index);
		
		// getInt returns 0 for NULL, so without this check a NULL column would read as 0.
		if(statement.wasNull()) return null;
		return value;
	}

	public void toSqlStatement(int index, Object o,PreparedStatement statement)  throws SQLException
	{
		if(o==null) 
		{
			statement.setNull(index,Types.INTEGER);
		}
		else
		{
			// Only Integer is accepted; a Long or Short argument throws ClassCastException.
			statement.setInt(index,((Integer)o).intValue());
		}
	}

	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		int value = rs.getInt(index);
		if (rs.wasNull()) return null;
		return value;
	}

}
