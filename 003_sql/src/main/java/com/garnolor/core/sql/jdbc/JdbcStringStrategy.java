/*
 * Reads and writes column values as plain strings via getString and setString, with a typed
 * VARCHAR NULL for null arguments.
 */
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcStringStrategy implements IJdbcIOStrategy
{
	public static final JdbcStringStrategy INSTANCE = new JdbcStringStrategy();
	
	private JdbcStringStrategy()
	{
	}
	
	public int getSqlType()
	{
		return Types.VARCHAR;
	}

	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		String value =  statement.getString(index);
		
		// Returns null for a NULL column whatever the driver returned from getString.
		if(statement.wasNull()) return null;
		return value;
	}

	public void toSqlStatement(int index, Object o,PreparedStatement statement)  throws SQLException
	{
		if(o==null)
		{
			statement.setNull(index,Types.VARCHAR);
		}
		else
		{
			// The argument must already be a String; other types throw ClassCastException rather
			// than being converted.
			statement.setString(index, ((String)o));
		}

	}

	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		String value = rs.getString(index);
		if (rs.wasNull()) return null;
		return value;
	}

}
