/*
 * Handles BIGINT columns as BigInteger: reads go through getBigDecimal and drop any fraction, and
 * writes convert the argument to BigDecimal first.
 */
package com.garnolor.core.sql.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcLongStrategy implements IJdbcIOStrategy
{
	public static final JdbcLongStrategy INSTANCE = new JdbcLongStrategy();
	
	private JdbcLongStrategy()
	{
	}
	
	public int getSqlType()
	{
		return Types.BIGINT;
	}

	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		BigDecimal bd = statement.getBigDecimal(index);		
		if(statement.wasNull()) return null;
		// toBigInteger truncates, so a driver value of 12.7 becomes 12.
		return bd.toBigInteger();
	}

	public void toSqlStatement(int index, Object o,PreparedStatement statement)  throws SQLException
	{
		if(o==null)
		{
			statement.setNull(index,Types.BIGINT);
		}
		else
		{
			BigDecimal value = null;
			if(o instanceof BigInteger)
			{
				value = new BigDecimal((BigInteger)o);
			}
			else
			{
				// Any other type is converted through its string form, so Long 42 becomes "42" and
				// then 42; text that is not a number throws NumberFormatException.
				value = new BigDecimal(o.toString());
			}
			statement.setBigDecimal(index, value);
		}
	}

	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		BigDecimal bd = rs.getBigDecimal(index);
		if (rs.wasNull()) return null;
		return bd.toBigInteger();
	}

}
