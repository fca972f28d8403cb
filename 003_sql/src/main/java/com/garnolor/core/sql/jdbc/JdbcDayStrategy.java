/*
 * Maps date-only values to DATE columns: writes convert any java.util.Date to java.sql.Date by its
 * millisecond value, and reads return the driver's java.sql.Date.
 */
package com.garnolor.core.sql.jdbc;

import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcDayStrategy implements IJdbcIOStrategy
{
	public static final JdbcDayStrategy INSTANCE = new JdbcDayStrategy();
	
	private JdbcDayStrategy()
	{
	}
	
	/**
	 * Passes a non-null input, which must be a java.sql.Date, through
	 * SqlUtils.correctReadDateToDay; the fromResultSet and fromSqlStatement reads do not call it.
	 */
	public Object fromSqlType(Object input)
	{
		if(input ==null) 
		{
			return null;
		}
		return SqlUtils.correctReadDateToDay((java.sql.Date)input);
	}
	
	public int getSqlType()
	{
		return Types.DATE;
	}
	
	/**
	 * Keeps the full millisecond value of the input, so any time-of-day part is passed on to the
	 * java.sql.Date unchanged.
	 */
	public Object toSqlType(Object input)
	{
		if(input == null) return null;
		return new java.sql.Date(((java.util.Date)input).getTime());
	}
	
	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		java.sql.Date date =  statement.getDate(index);
		if(statement.wasNull()) return null;
		return date;
	}
	
	public void toSqlStatement(int index, Object o,PreparedStatement statement)  throws SQLException
	{
		if(o==null)
		{
			statement.setNull(index,Types.DATE);
		}
		else
		{
			java.sql.Date date  = new java.sql.Date(((java.util.Date)o).getTime());
			statement.setDate(index, date);
		}
	}


	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		java.sql.Date date = rs.getDate(index);
		if (rs.wasNull()) return null;
		return date;
	}
}
