/*
 * Writes one value of each supported kind into an H2 table through its JDBC strategy and reads it
 * back. It then does the same with nulls in a second row. It also checks which strategy the
 * factory picks for several java.sql.Types codes. DB_TYPES, STRATEGIES and the values array are
 * parallel: index i of each describes column Ci.
 */
package com.garnolor.core.sql.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.JdbcDataSource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Converting values through the JDBC strategies.
 */
public class JdbcStrategyTest {

	/**
	 * Column Ci uses parameter and result index i + 2, because the key column N takes index 1.
	 */
	private static final String[] DB_TYPES = {"VARCHAR(20)", "INTEGER", "BIGINT", "TIMESTAMP", "BOOLEAN",
			"NUMERIC(38)", "NUMERIC(30,10)", "CLOB", "BLOB", "DATE"};
	private static final IJdbcIOStrategy[] STRATEGIES = {JdbcStringStrategy.INSTANCE, JdbcIntegerStrategy.INSTANCE,
			JdbcLongIntegerStrategy.INSTANCE, JdbcDatetimeStrategy.INSTANCE, JdbcBooleanStrategy.INSTANCE,
			JdbcLongStrategy.INSTANCE, JdbcFloatStrategy.INSTANCE, JdbcClobStrategy.INSTANCE, JdbcBlobStrategy.INSTANCE,
			JdbcDayStrategy.INSTANCE};

	@Test
	public void writesAndReadsBackEveryType() throws Exception {
		// A fixed instant with a millisecond part, so the TIMESTAMP round trip is shown to keep
		// milliseconds.
		Date now = new Date(1700000000123L);
		Object[] values = {"text", 42, 1234567890123L, now, Boolean.FALSE, new BigInteger("12345678901234567890"),
				new BigDecimal("12.5"), "long text", new byte[] {1, 2, 3}, now};
		IConnection c = new JdbcDataSource("jdbc:h2:mem:strategies;DB_CLOSE_DELAY=-1").getNonTransactionalConnection();
		try {
			StringBuilder create = new StringBuilder("CREATE TABLE V (N INT");
			for (int i = 0; i < DB_TYPES.length; i++) {
				create.append(", C").append(i).append(' ').append(DB_TYPES[i]);
			}
			c.executeUpdate(create.append(')').toString());
			// One marker for N plus one per strategy column, e.g. eleven markers for the ten
			// types.
			PreparedStatement insert = c.prepareStatement("INSERT INTO V VALUES (?" + ",?".repeat(DB_TYPES.length) + ")");
			// Row 0 carries the values and row 1 passes null to every strategy, so the second row
			// tests each strategy's writing and reading of null.
			for (int row = 0; row < 2; row++) {
				insert.setInt(1, row);
				for (int i = 0; i < STRATEGIES.length; i++) {
					STRATEGIES[i].toSqlStatement(i + 2, row == 0 ? values[i] : null, insert);
				}
				insert.executeUpdate();
			}
			insert.close();

			ResultSet rs = c.prepareStatement("SELECT * FROM V ORDER BY N").executeQuery();
			assertTrue(rs.next());
			assertEquals("text", STRATEGIES[0].fromResultSet(2, rs));
			assertEquals(42, STRATEGIES[1].fromResultSet(3, rs));
			assertEquals(1234567890123L, STRATEGIES[2].fromResultSet(4, rs));
			assertEquals(now.getTime(), ((Date) STRATEGIES[3].fromResultSet(5, rs)).getTime());
			assertEquals(Boolean.FALSE, STRATEGIES[4].fromResultSet(6, rs));
			// The BigInteger written is larger than a long can hold, and it must come back equal
			// through JdbcLongStrategy from NUMERIC(38).
			assertEquals(values[5], STRATEGIES[5].fromResultSet(7, rs));
			// compareTo ignores scale, so 12.5 still matches if it comes back with the column's
			// ten decimal places; equals would not.
			assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) STRATEGIES[6].fromResultSet(8, rs)));
			assertEquals("long text", STRATEGIES[7].fromResultSet(9, rs));
			assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) STRATEGIES[8].fromResultSet(10, rs));
			// Only the day is compared, through java.sql.Date's text form, because a DATE column
			// keeps no time of day.
			assertEquals(new java.sql.Date(now.getTime()).toString(), STRATEGIES[9].fromResultSet(11, rs).toString());
			assertTrue(rs.next());
			for (int i = 0; i < STRATEGIES.length; i++) {
				assertNull(STRATEGIES[i].fromResultSet(i + 2, rs), DB_TYPES[i]);
			}
			rs.close();
		} finally {
			c.close();
		}
	}

	@Test
	public void factoryPicksTheStrategyForTheSqlType() {
		// CLOB maps to the string strategy, not JdbcClobStrategy, and an unlisted code such as
		// OTHER also falls back to strings. DECIMAL and NUMERIC both give the float strategy, and
		// TIME gives the datetime strategy.
		assertSame(JdbcStringStrategy.INSTANCE, JdbcStrategyFactory.getStrategyForSqlType(Types.CLOB));
		assertSame(JdbcBlobStrategy.INSTANCE, JdbcStrategyFactory.getStrategyForSqlType(Types.VARBINARY));
		assertSame(JdbcIntegerStrategy.INSTANCE, JdbcStrategyFactory.getStrategyForSqlType(Types.SMALLINT));
		assertSame(JdbcFloatStrategy.INSTANCE, JdbcStrategyFactory.getStrategyForSqlType(Types.DECIMAL));
		assertSame(JdbcFloatStrategy.INSTANCE, JdbcStrategyFactory.getStrategyForSqlType(Types.NUMERIC));
		assertSame(JdbcDayStrategy.INSTANCE, JdbcStrategyFactory.getStrategyForSqlType(Types.DATE));
		assertSame(JdbcDatetimeStrategy.INSTANCE, JdbcStrategyFactory.getStrategyForSqlType(Types.TIME));
		assertSame(JdbcStringStrategy.INSTANCE, JdbcStrategyFactory.getStrategyForSqlType(Types.OTHER));
	}
}
