/*
 * Tests the table accessor of the SQL persistence layer on the person table from Layers, with a
 * separate layer for each test under a temporary config directory. Rows are created with createNew
 * using ids from the transaction and changed through setValue. Reads go through find, findFirst,
 * findSorted and aggregate, with equality filters given as maps. The assertions show that reads
 * inside a transaction see its own uncommitted changes, that rollback restores the committed
 * state, that a layer allows one open transaction at a time, and how over-long strings fail or are
 * truncated.
 */
package com.garnolor.core.persistence.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationMethod;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and writing rows in a transaction, sorted and paged reads, and aggregates.
 */
public class DbTableAccessorTest {

	@TempDir
	Path config;

	/**
	 * Commits rows of (name, age, note) and returns the table.
	 */
	private static IPersistedTable fill(SqlPersistenceLayer layer, Object[][] rows) throws Exception {
		// Every row is written in one transaction and committed before the table is returned.
		IPersistedTable person = Layers.person(layer);
		IPersistenceTransaction tx = layer.createTransaction();
		ITableAccessor acc = tx.getTableAccessor(person);
		for (Object[] values : rows) {
			ITableRow row = acc.createNew(tx.nextId());
			row.setValue("name", values[0]);
			row.setValue("age", values[1]);
			row.setValue("note", values[2]);
		}
		tx.commit();
		return person;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static List<Object> sorted(Iterable<ITableRow> rows) {
		// Raw types because Layers.names returns objects; sorting makes the comparison independent
		// of the order in which find returns rows.
		List names = Layers.names(rows);
		Collections.sort(names);
		return names;
	}

	@Test
	public void writesReadsCommitsAndRollsBack() throws Exception {
		SqlPersistenceLayer layer = Layers.create("rows", config, false);
		IPersistedTable person = Layers.person(layer);

		IPersistenceTransaction tx = layer.createTransaction();
		ITableAccessor acc = tx.getTableAccessor(person);
		long annId = tx.nextId();
		ITableRow ann = acc.createNew(annId);
		ann.setValue("name", "ann");
		ann.setValue("age", 30);
		// Only the name is set, so age and note stay null.
		acc.createNew(tx.nextId()).setValue("name", "bob");
		assertEquals(List.of("ann", "bob"), sorted(acc.find(null)));
		// The age filter already finds ann before the commit.
		assertEquals("ann", acc.findFirst(Collections.singletonMap("age", 30)).getValue("name"));
		tx.commit();

		tx = layer.createTransaction();
		acc = tx.getTableAccessor(person);
		assertEquals(List.of("ann", "bob"), sorted(acc.find(null)));
		ITableRow row = acc.findFirst(Collections.singletonMap("id", annId));
		assertEquals(30, row.getValue("age"));
		// Changes to a found row, a delete and a new row all apply within the transaction without
		// a separate save; after the rollback ann is back to 30, bob returns and cy is gone.
		row.setValue("age", 31);
		acc.findFirst(Collections.singletonMap("name", "bob")).delete();
		acc.createNew(tx.nextId()).setValue("name", "cy");
		assertEquals(List.of("ann", "cy"), sorted(acc.find(null)));
		tx.rollback();

		tx = layer.createTransaction();
		acc = tx.getTableAccessor(person);
		assertEquals(List.of("ann", "bob"), sorted(acc.find(null)));
		assertEquals(30, acc.findFirst(Collections.singletonMap("id", annId)).getValue("age"));
		assertNull(acc.findFirst(Collections.singletonMap("name", "cy")));
		tx.commit();
	}

	@Test
	public void findsRowsByTheValuesChangedInTheTransaction() throws Exception {
		SqlPersistenceLayer layer = Layers.create("changed", config, false);
		IPersistedTable person = fill(layer, new Object[][] {{"ann", 30, "x"}, {"bob", 40, "x"}});
		IPersistenceTransaction tx = layer.createTransaction();
		ITableAccessor acc = tx.getTableAccessor(person);
		ITableRow bob = acc.findFirst(Collections.singletonMap("name", "bob"));
		// After the rename, filters on the old name find nothing, even when combined with the
		// row's id, while the new name finds the row; filters see values as changed in this
		// transaction.
		bob.setValue("name", "cy");
		assertEquals(List.of(), Layers.names(acc.find(Collections.singletonMap("name", "bob"))));
		assertEquals(List.of(), Layers.names(acc.find(Map.of("id", bob.getValue("id"), "name", "bob"))));
		assertNull(acc.findFirst(Collections.singletonMap("name", "bob")));
		assertEquals(List.of("cy"), Layers.names(acc.find(Collections.singletonMap("name", "cy"))));
		tx.rollback();
		tx = layer.createTransaction();
		assertEquals(List.of("ann", "bob"), sorted(tx.getTableAccessor(person).find(null)));
		tx.commit();
	}

	@Test
	public void allowsOneTransactionAndChecksStringSizes() throws Exception {
		SqlPersistenceLayer layer = Layers.create("sizes", config, false);
		IPersistedTable person = Layers.person(layer);
		IPersistenceTransaction tx = layer.createTransaction();
		// A second transaction is refused while one is open on the layer.
		assertThrows(PersistenceLayerException.class, () -> layer.createTransaction());
		tx.getTableAccessor(person).createNew(tx.nextId()).setValue("name", "fits");
		// "much too long" has 13 characters and exceeds the name column, so the commit fails with
		// an IllegalStateException as its cause.
		tx.getTableAccessor(person).createNew(tx.nextId()).setValue("name", "much too long");
		PersistenceLayerException e = assertThrows(PersistenceLayerException.class, () -> tx.commit());
		assertTrue(e.getCause() instanceof IllegalStateException, e.toString());

		// The property is set only while the table is registered again, and cleared in finally so
		// later tests are unaffected; commits afterwards still truncate.
		System.setProperty("persistence.truncateStrings", "");
		try {
			person = Layers.person(layer);
		} finally {
			System.clearProperty("persistence.truncateStrings");
		}
		// A new transaction can be opened here, so the failed commit closed tx.
		IPersistenceTransaction tx2 = layer.createTransaction();
		tx2.getTableAccessor(person).createNew(tx2.nextId()).setValue("name", "much too long");
		tx2.commit();
		IPersistenceTransaction tx3 = layer.createTransaction();
		// Truncated to 10 characters.
		assertEquals(List.of("much too l"), Layers.names(tx3.getTableAccessor(person).find(null)));
		// Releasing frees the layer for a new transaction while tx3 is still open; tx3 then
		// refuses to roll back because the layer's pending transaction is now the newly taken one.
		layer.getTransactionManager().releaseTransaction();
		IPersistenceTransaction taken = layer.createTransaction();
		assertThrows(IllegalStateException.class, () -> tx3.rollback());
		assertTrue(layer.getTransactionManager().isPendingTransaction((SqlPersistenceTransaction) taken));
	}

	@Test
	public void sortsAndPages() throws Exception {
		SqlPersistenceLayer layer = Layers.create("sorted", config, false);
		IPersistedTable person = fill(layer, new Object[][] {{"ann", 30, "x"}, {"bob", 40, "x"}, {"cy", 30, "y"},
				{"dan", 20, "x"}, {"eve", 40, "y"}});
		IPersistenceTransaction tx = layer.createTransaction();
		ITableAccessor acc = tx.getTableAccessor(person);
		List<OrderingDefinition> byAgeThenName = Arrays.asList(new OrderingDefinition("age", SortType.DESC),
				new OrderingDefinition("name", SortType.ASC));
		// By age descending, then name ascending: bob 40, eve 40, ann 30, cy 30, dan 20. The last
		// two arguments are offset and count, and a count of 0 means no limit, as the calls with
		// 0,0 and 3,0 show.
		assertEquals(List.of("bob", "eve", "ann", "cy", "dan"), Layers.names(acc.findSorted(null, byAgeThenName, 0, 0)));
		assertEquals(List.of("bob", "eve"), Layers.names(acc.findSorted(null, byAgeThenName, 0, 2)));
		assertEquals(List.of("eve", "ann"), Layers.names(acc.findSorted(null, byAgeThenName, 1, 2)));
		assertEquals(List.of("cy", "dan"), Layers.names(acc.findSorted(null, byAgeThenName, 3, 0)));
		Map<String, Object> onlyX = Collections.singletonMap("note", "x");
		// Rows with note x in this order are bob, ann, dan; offset 1 skips bob, and count 5 simply
		// exceeds the two rows left.
		assertEquals(List.of("ann", "dan"), Layers.names(acc.findSorted(onlyX, byAgeThenName, 1, 5)));
		tx.commit();
	}

	@Test
	public void aggregatesInSql() throws Exception {
		SqlPersistenceLayer layer = Layers.create("aggregate", config, false);
		IPersistedTable person = fill(layer, new Object[][] {{"ann", 30, "x"}, {"bob", 40, "x"}, {"cy", 20, "y"},
				{"dan", null, "x"}});
		IPersistenceTransaction tx = layer.createTransaction();
		ITableAccessor acc = tx.getTableAccessor(person);
		List<AggregationDefinition> defs = Arrays.asList(
				new AggregationDefinition(AggregationMethod.MIN, "age", "minAge", PersistenceColumnType.INTEGER),
				new AggregationDefinition(AggregationMethod.MAX, "age", "maxAge", PersistenceColumnType.INTEGER),
				new AggregationDefinition(AggregationMethod.COUNT, "*", "rows", PersistenceColumnType.LONG_INTEGER));
		// Grouped by note: x holds ann 30, bob 40 and dan with no age, giving min 30, max 40 and 3
		// rows, since COUNT of * also counts dan; y holds cy alone with 20.
		List<AggregationResultRow> groups = acc.aggregate(defs, List.of("note"), null);
		assertEquals(2, groups.size());
		for (AggregationResultRow group : groups) {
			boolean x = "x".equals(group.getColumnValue("note"));
			assertEquals(Map.of("note", x ? "x" : "y", "minAge", x ? 30 : 20, "maxAge", x ? 40 : 20, "rows", x ? 3L : 1L),
					group.getValueMap());
		}
		// Without grouping columns the single result row holds only the aggregates, with no note
		// key.
		List<AggregationResultRow> filtered = acc.aggregate(defs, null, Collections.singletonMap("note", "y"));
		assertEquals(Map.of("minAge", 20, "maxAge", 20, "rows", 1L), filtered.get(0).getValueMap());
		// Aggregating an unknown column fails, and the cause's message names the column in upper
		// case.
		PersistenceLayerException e = assertThrows(PersistenceLayerException.class, () -> acc.aggregate(
				List.of(new AggregationDefinition(AggregationMethod.MAX, "weight", "w", PersistenceColumnType.INTEGER)), null, null));
		assertTrue(e.getCause().getMessage().contains("WEIGHT"), e.getCause().getMessage());
		tx.commit();
	}
}
