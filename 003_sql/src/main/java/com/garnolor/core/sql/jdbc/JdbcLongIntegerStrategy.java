/*
 * Reads BIGINT columns as boxed Long values and writes Long arguments with setLong, setting a
 * typed BIGINT NULL for null.
 */
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcLongIntegerStrategy implements IJdbcIOStrategy
{
	public static final JdbcLongIntegerStrategy INSTANCE = new JdbcLongIntegerStrategy();
	
	private JdbcLongIntegerStrategy()
	{
	}
	
	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		long value = rs.getLong(index);
		// getLong yields 0 for a NULL column; wasNull, checked right after the read, turns that
		// case into null.
		if (rs.wasNull()) return null;
		return value;
	}
	
	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		long value =  statement.getLong(index);
		
		if(statement.wasNull()) return null;
		return value;
	}
	
	
	public int getSqlType()
	{
		return Types.BIGINT;
	}
	
	
	
	public void toSqlStatement(int index, Object o,PreparedStatement statement) throws SQLException
	{
		if(o==null)
		{
			statement.setNull(index,Types.BIGINT);
		}
		else
		{
			// The cast accepts only Long, so an Integer argument such as 5 throws
			// ClassCastException.
			statement.setLong(index,((Long)o).longValue());
		}
	}

}
