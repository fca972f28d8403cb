package com.garnolor.core.sql.jdbc;

import java.sql.Types;

/**
 * Maps a java.sql.Types code to a shared instance with no state; unknown codes fall back to
 * strings.
 */
public class JdbcStrategyFactory
{
	// FIXME - add support for Locators
	public static IJdbcIOStrategy getStrategyForSqlType(int sqlType)
	{
		switch(sqlType)
		{
			// strings
			case(Types.CHAR):
			case(Types.LONGVARCHAR):
			case(Types.VARCHAR):
			case(Types.NCHAR):
			case(Types.LONGNVARCHAR):
			case(Types.NVARCHAR):
			// CLOB and NCLOB are read as plain Strings here, not through JdbcClobStrategy.
			case(Types.CLOB):
			case(Types.NCLOB):
			{
				return JdbcStringStrategy.INSTANCE;
			}
			// binaries
			// FIXME - keep it lazy
			case(Types.BLOB):
			case(Types.BINARY):
			case(Types.VARBINARY):
			case(Types.LONGVARBINARY):
			{
				return JdbcBlobStrategy.INSTANCE;
				
			}
			case(Types.BOOLEAN):
			case(Types.BIT):
			{
				return JdbcBooleanStrategy.INSTANCE;
			}
			// FIXME: low end integer types mapping to int might not be the most convinient thing
			case(Types.TINYINT):
			case(Types.SMALLINT):
			case(Types.INTEGER):
			{
				return JdbcIntegerStrategy.INSTANCE;
			}
			case(Types.BIGINT):
			{
				return JdbcLongStrategy.INSTANCE;
			}
			// DECIMAL goes with NUMERIC to the BigDecimal strategy, so fractions are kept on read.
			case(Types.FLOAT):
			case(Types.REAL):
			case(Types.DOUBLE):
			case(Types.NUMERIC):
			case(Types.DECIMAL):
			{
				return JdbcFloatStrategy.INSTANCE;
			}
			case(Types.DATE):
			{
				return JdbcDayStrategy.INSTANCE;
			}
			case(Types.TIME):
			case(Types.TIMESTAMP):
			{
				return JdbcDatetimeStrategy.INSTANCE;
			}
			default:
			{
				// can not recognize requested type, fall back to strings
				return JdbcStringStrategy.INSTANCE;
			}
		}
	}

}
