/*
 * Tests registering tables on AtaDbLayer over a shared H2 in-memory database and checks the
 * resulting schema through INFORMATION_SCHEMA. A registered Table is created under the prefixed,
 * upper-cased name, with SQL types derived from the Java column types and with indexes from
 * AtaDbDao.addIndex. Registering a wider definition on a second layer adds missing columns to the
 * existing table, alterTableColumns can also remove columns, and deleteTable drops the table. Bad
 * prefixes, duplicate or unknown tables, and columns without an SQL type are refused with
 * AtaDbException.
 */
package com.garnolor.core.persistence.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.JdbcDataSource;
import com.garnolor.dqc.io.jdbc.Table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Registering, synchronizing, altering and dropping the v2 layer's tables.
 */
public class AtaDbLayerTest {

	private static final JdbcDataSource DS = new JdbcDataSource("jdbc:h2:mem:v2tables;DB_CLOSE_DELAY=-1");

	@Test
	public void createsPrefixedTableWithTypesKeyAndIndexes() throws Exception {
		Table t = new Table("typed");
		t.addColumn("ID", Long.class);
		t.addColumn("NAME", String.class, 20);
		t.addColumn("CNT", Integer.class);
		t.addColumn("BIG", BigInteger.class);
		t.addColumn("AMOUNT", BigDecimal.class);
		t.addColumn("WHEN_AT", Date.class);
		t.addColumn("FLAG", Boolean.class);
		t.addColumn("DATA", byte[].class);
		t.setPrimaryKeyColumn("ID");
		// One index on NAME, and a named composite index on CNT and NAME; together with the
		// primary key they give the expected index set {ID, NAME, CNT,NAME}.
		AtaDbDao.addIndex(t, "NAME");
		AtaDbDao.addIndex(t, "byNameCnt", new String[] {"CNT", "NAME"});
		AtaDbLayer layer = new AtaDbLayer(DS, "app_", 1);
		AtaDbTable table = layer.registerTable(t);
		assertEquals(List.of(table), new ArrayList<>(layer.getRegisteredTables()));

		Object[] row = {1L, "text", 7, new BigInteger("123456789012345678901234567890"), new BigDecimal("12.5"),
				new Date(1234567890123L), true, new byte[] {1, 2, 3}};
		AtaDbTransaction tx = layer.createTransaction();
		tx.getTableAccessor(table).insert(row);
		// Every column except the key is null, which checks that nulls round-trip for each column
		// type.
		tx.getTableAccessor(table).insert(new Object[] {2L, null, null, null, null, null, null, null});
		tx.commit();
		tx = layer.createTransaction();
		Object[] back = tx.getTableAccessor(table).findFirst(new AtaDbQueryParameters("ID", 1L), null);
		// copyOfRange(row, 1, 9) on an 8-element row returns elements 1 to 7 plus one padding
		// null, so a row whose non-key columns are all null compares equal to new Object[8].
		assertArrayEquals(new Object[8], Arrays.copyOfRange(tx.getTableAccessor(table).findFirst(new AtaDbQueryParameters("ID", 2L), null), 1, 9));
		tx.rollback();
		assertArrayEquals(new Object[] {1L, "text", 7, row[3]}, new Object[] {back[0], back[1], back[2], back[3]});
		// compareTo ignores scale, so a value returned as 12.50 still counts as equal to 12.5.
		assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) back[4]));
		assertEquals(row[5], back[5]);
		assertEquals(true, back[6]);
		assertArrayEquals((byte[]) row[7], (byte[]) back[7]);

		// The prefix "app_" plus "typed", upper-cased, gives APP_TYPED.
		assertEquals(Set.of("ID", "NAME", "CNT,NAME"), indexes("APP_TYPED"));
	}

	@Test
	public void synchronizesAltersUnregistersAndDrops() throws Exception {
		AtaDbLayer first = new AtaDbLayer(DS, "app_", 1);
		AtaDbTable people = first.registerTable(people("people", false));
		AtaDbTransaction tx = first.createTransaction();
		tx.getTableAccessor(people).insert(new Object[] {1L, "Ann"});
		tx.commit();

		// A second layer with the same prefix registers a wider definition of the existing table;
		// NOTE is added and Ann's row is kept, with a null NOTE.
		AtaDbLayer second = new AtaDbLayer(DS, "app_", 1);
		AtaDbTable wider = second.registerTable(people("people", true));
		assertEquals(List.of("ID", "NAME", "NOTE"), columns("APP_PEOPLE"));
		tx = second.createTransaction();
		assertArrayEquals(new Object[] {1L, "Ann", null}, tx.getTableAccessor(wider).findFirst(AtaDbQueryParameters.NO_PARAMS, null));
		tx.rollback();

		// Removes NOTE and replaces the registered table with the returned one.
		AtaDbTable narrower = second.alterTableColumns(people("people", false));
		assertEquals(List.of("ID", "NAME"), columns("APP_PEOPLE"));
		assertEquals(List.of(narrower), new ArrayList<>(second.getRegisteredTables()));

		second.unregisterTable("people");
		assertTrue(second.getRegisteredTables().isEmpty());
		Table same = people("people", false);
		// Registering again after unregistering succeeds; adding a column to the same Table object
		// afterwards takes effect only through alterTableColumns.
		second.registerTable(same);
		same.addColumn("NOTE", String.class, 20);
		AtaDbTable again = second.alterTableColumns(same);
		assertEquals(List.of("ID", "NAME", "NOTE"), columns("APP_PEOPLE"));
		// Drops the table, so the column query below finds nothing.
		second.deleteTable(again);
		assertTrue(second.getRegisteredTables().isEmpty());
		assertEquals(List.of(), columns("APP_PEOPLE"));
	}

	@Test
	public void refusesBadPrefixRepeatedAndUnknownTables() throws Exception {
		// A prefix that begins with a digit is refused.
		assertThrows(AtaDbException.class, () -> new AtaDbLayer(DS, "1app", 1));
		AtaDbLayer layer = new AtaDbLayer(DS, "Ref_", 1);
		layer.registerTable(people("dup", false));
		assertThrows(AtaDbException.class, () -> layer.registerTable(people("dup", false)));
		assertThrows(AtaDbException.class, () -> layer.alterTableColumns(people("unknown", false)));
		Table noSqlType = people("fixed", false);
		noSqlType.addColumn("WHAT", Object.class);
		// An Object column has no SQL type; the failed registration leaves only "dup" registered,
		// and "fixed" can then be registered with valid columns.
		assertThrows(AtaDbException.class, () -> layer.registerTable(noSqlType));
		assertEquals(1, layer.getRegisteredTables().size());
		layer.registerTable(people("fixed", false));
	}

	private static Table people(String name, boolean withNote) {
		Table t = new Table(name);
		t.addColumn("ID", Long.class);
		t.addColumn("NAME", String.class, 20);
		if (withNote) {
			t.addColumn("NOTE", String.class, 20);
		}
		t.setPrimaryKeyColumn("ID");
		return t;
	}

	private static List<String> columns(String table) throws Exception {
		// Column names in ordinal order, for the given table.
		return query("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION", table);
	}

	private static Set<String> indexes(String table) throws Exception {
		// Each index is reported as its comma-joined column list; the TreeSet makes the comparison
		// independent of index order.
		return new TreeSet<>(query("SELECT LISTAGG(COLUMN_NAME, ',') WITHIN GROUP (ORDER BY ORDINAL_POSITION)"
				+ " FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE TABLE_NAME = ? GROUP BY INDEX_NAME", table));
	}

	private static List<String> query(String sql, String table) throws Exception {
		// A non-transactional connection, closed in finally, so these checks run outside the
		// layer's transactions.
		IConnection c = DS.getNonTransactionalConnection();
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			ps.setString(1, table);
			ResultSet rs = ps.executeQuery();
			List<String> result = new ArrayList<>();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			return result;
		} finally {
			c.close();
		}
	}
}
