/*
 * Handles CLOB columns: writes and result-set reads use whole strings, while a read from a
 * callable statement returns the Clob object itself.
 */
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcClobStrategy implements IJdbcIOStrategy
{
	public static final JdbcClobStrategy INSTANCE = new JdbcClobStrategy();
	
	private JdbcClobStrategy()
	{
	}
	
	public int getSqlType()
	{
		return Types.CLOB;
	}


	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		String value = rs.getString(index);
		if (rs.wasNull()) return null;
		return value;
	}

	/**
	 * The whole value is sent in one setString call, so it must be a String; any other type throws
	 * ClassCastException.
	 */
	public void toSqlStatement(int index, Object o, PreparedStatement statement) throws SQLException
	{
		if(o==null)
		{
			statement.setNull(index,Types.CLOB);
		}
		else
		{
			// FIXME - can we stream that?
			statement.setString(index,(String)o);
		}
	}

	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		Clob clob = statement.getClob(index);
		// A NULL parameter gives null; otherwise the caller receives the Clob and reads its
		// content itself.
		if(statement.wasNull()) return null;
		// FIXME - defer read till we need it?
		return clob;
	}
}
