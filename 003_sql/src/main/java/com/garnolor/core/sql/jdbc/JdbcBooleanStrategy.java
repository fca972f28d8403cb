/*
 * Maps Java Boolean values to and from BIT columns, returning null for SQL NULL and setting a
 * typed NULL when given null.
 */
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcBooleanStrategy implements IJdbcIOStrategy
{
	public static final JdbcBooleanStrategy INSTANCE= new JdbcBooleanStrategy();
	
	private JdbcBooleanStrategy()
	{
	}
	
	/**
	 * Only casts, so a non-Boolean input throws ClassCastException.
	 */
	public Object fromSqlType(Object input)
	{
		if(input== null)
		{
			return null;
		}
		return (Boolean)input;
	}

	public int getSqlType()
	{
		return Types.BIT;
	}

	public Object toSqlType(Object input)
	{
		return (Boolean)input;
	}
	
	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		boolean value =  statement.getBoolean(index);
		
		// getBoolean returns false for a NULL column, so wasNull is what tells a stored false
		// apart from NULL.
		if(statement.wasNull()) return null;
		return value;
	}

	public void toSqlStatement(int index, Object o,PreparedStatement statement)  throws SQLException
	{
		if(o==null)
		{
			statement.setNull(index,Types.BIT);
		}
		else
		{
			// Throws ClassCastException unless the value is a Boolean.
			statement.setBoolean(index,((Boolean)o).booleanValue());
		}
	}

	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		boolean b = rs.getBoolean(index);
		if (rs.wasNull()) return null;
		return b;
	}
}
