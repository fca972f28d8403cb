/*
 * Moves timestamp values between JDBC and Java: reads return java.sql.Timestamp, and writes accept
 * any java.util.Date.
 */
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class JdbcDatetimeStrategy implements IJdbcIOStrategy
{
	public static final JdbcDatetimeStrategy INSTANCE = new JdbcDatetimeStrategy();
	
	private JdbcDatetimeStrategy()
	{
		
	}
	
	public int getSqlType()
	{
		return Types.TIMESTAMP;
	}

	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		Timestamp t = statement.getTimestamp(index);
		if(statement.wasNull()) return null;
		return t;
	}

	public void toSqlStatement(int index, Object o,PreparedStatement statement)  throws SQLException
	{
		// A null argument sets a typed TIMESTAMP NULL, so the cast below is never reached with
		// null.
		if(o==null)
		{
			statement.setNull(index,Types.TIMESTAMP);
		}
		else
		{
			// Rebuilding from getTime() keeps only millisecond precision, so a Timestamp argument
			// with 123456789 nanoseconds is written with 123000000.
			Timestamp tStamp = new Timestamp(((Date)o).getTime());
			statement.setTimestamp(index, tStamp);
		}
		
	}

	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		Timestamp ts = rs.getTimestamp(index);
		if (rs.wasNull()) return null;
		return ts;
	}


}
