package com.garnolor.core.sql.jdbc;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Values travel as BigDecimal in both directions, so no binary floating-point rounding happens
 * here. The factory sends FLOAT, REAL, DOUBLE, NUMERIC and DECIMAL columns to this class.
 */
public class JdbcFloatStrategy implements IJdbcIOStrategy
{

	public static final JdbcFloatStrategy INSTANCE = new JdbcFloatStrategy();

	private JdbcFloatStrategy()
	{
	}

	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		BigDecimal value =  statement.getBigDecimal(index);
		
		if(statement.wasNull()) return null;
		return value;
	}

	public int getSqlType()
	{
		return Types.DECIMAL;
	}

	public void toSqlStatement(int index, Object o,PreparedStatement statement)  throws SQLException
	{
		if(o==null)
		{
			statement.setNull(index,Types.DECIMAL);
		}
		else
		{
			statement.setBigDecimal(index, (BigDecimal)o);
		}
	}

	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		BigDecimal bd = rs.getBigDecimal(index);
		if (rs.wasNull()) return null;
		return bd;
	}
}
