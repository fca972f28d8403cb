/*
 * Tests that a layer built with the descriptor stores note and noted inside the packed column and
 * still filters by them and returns them. It also checks that aggregation groups by packed
 * columns, that sorting and in-lists on them are refused, and that the descriptor's rewrites reach
 * select statements. Each test writes three person rows into its own named H2 database through
 * filled, then reads through a second transaction.
 */
package com.garnolor.core.persistence.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationMethod;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;
import com.garnolor.core.sql.database.DbModuleBean;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The persistence descriptor, with BLOB-packed sorted reads, aggregates and in-lists.
 */
public class PersistenceDescriptorTest {

	@TempDir
	Path config;

	/**
	 * The base time has a millisecond part and row i gets NOTED+i, so the Date equality checks
	 * also confirm millisecond precision survives packing.
	 */
	private static final Date NOTED = new Date(1700000000123L);

	/**
	 * Inserts ann, bob and cy with note x, y, x and noted NOTED+0..2, commits, and returns an
	 * accessor from a transaction opened after the commit.
	 */
	private ITableAccessor filled(String db) throws Exception {
		SqlPersistenceLayer layer = Layers.create(db, config, true);
		IPersistedTable person = Layers.person(layer);
		IPersistenceTransaction tx = layer.createTransaction();
		ITableAccessor acc = tx.getTableAccessor(person);
		String[] names = {"ann", "bob", "cy"};
		for (int i = 0; i < names.length; i++) {
			ITableRow row = acc.createNew(tx.nextId());
			row.setValue("name", names[i]);
			row.setValue("note", i == 1 ? "y" : "x");
			row.setValue("noted", new Date(NOTED.getTime() + i));
		}
		tx.commit();
		return layer.createTransaction().getTableAccessor(person);
	}

	@Test
	public void packsColumnsAndCustomizesCommands() throws Exception {
		ITableAccessor acc = filled("descriptor");
		// A second layer on the same database registers memo; under defaultStrategy BLOB every
		// column but the PLAIN id is packed, so t_memo is expected to hold only ID and the packed
		// column.
		Layers.create("descriptor", config, true).registerTable("memo", List.of(Layers.column("id", PersistenceColumnType.LONG_INTEGER,
				DbModuleBean.NO_VALUE), Layers.column("text", PersistenceColumnType.STRING, 20)), null, "id", PersistenceProcessingMode.ALTER_ALL, true);
		IConnection c = Layers.dataSource("descriptor").getNonTransactionalConnection();
		try {
			// note and noted are absent from t_person because the note* pattern packs both into
			// ATCM_BL_DATA___, which comes after the plain columns.
			assertEquals(List.of("ID", "NAME", "AGE", "ATCM_BL_DATA___"),
					new ArrayList<String>(SqlUtils.readTableColumns("t_person", null, c).keySet()));
			assertEquals(List.of("ID", "ATCM_BL_DATA___"), new ArrayList<String>(SqlUtils.readTableColumns("t_memo", null, c).keySet()));
		} finally {
			c.close();
		}
		// Filtering by a packed column still finds bob, and the packed DATETIME comes back equal
		// to the value written.
		ITableRow bob = acc.findFirst(Collections.singletonMap("note", "y"));
		assertEquals("bob", bob.getValue("name"));
		assertEquals(new Date(NOTED.getTime() + 1), bob.getValue("noted"));

		List<Object> names = new ArrayList<Object>();
		// ASC is requested, but the descriptor rewrites ORDER BY name ASC to DESC, so the two x
		// rows come back as cy then ann; the alias and extra-column rewrites run on the same
		// select.
		for (ITableRow row : acc.findSorted(Collections.singletonMap("note", "x"),
				List.of(new OrderingDefinition("name", SortType.ASC)), 0, 0)) {
			names.add(row.getValue("name"));
		}
		assertEquals(List.of("cy", "ann"), names);
	}

	@Test
	public void aggregatesPackedColumnsInJava() throws Exception {
		ITableAccessor acc = filled("local");
		// Both the group column and the aggregated noted are packed. For x, ann and cy give first
		// NOTED+0, last cy and 2 rows; for y, bob gives NOTED+1, bob and 1 row, with counts as
		// Long.
		List<AggregationResultRow> groups = acc.aggregate(List.of(
				new AggregationDefinition(AggregationMethod.MIN, "noted", "first", PersistenceColumnType.DATETIME),
				new AggregationDefinition(AggregationMethod.MAX, "name", "last", PersistenceColumnType.STRING),
				new AggregationDefinition(AggregationMethod.COUNT, "*", "rows", PersistenceColumnType.LONG_INTEGER)),
				List.of("note"), null);
		assertEquals(2, groups.size());
		for (AggregationResultRow group : groups) {
			boolean x = "x".equals(group.getColumnValue("note"));
			assertEquals(Map.of("note", x ? "x" : "y", "first", new Date(NOTED.getTime() + (x ? 0 : 1)),
					"last", x ? "cy" : "bob", "rows", x ? 2L : 1L), group.getValueMap());
		}
		// note itself is valid, while both unknown columns, weight and height, must be named in a
		// single exception message.
		PersistenceLayerException e = assertThrows(PersistenceLayerException.class, () -> acc.aggregate(List.of(
				new AggregationDefinition(AggregationMethod.MIN, "note", "n", PersistenceColumnType.STRING),
				new AggregationDefinition(AggregationMethod.MAX, "weight", "w", PersistenceColumnType.INTEGER),
				new AggregationDefinition(AggregationMethod.COUNT, "height", "h", PersistenceColumnType.INTEGER)), null, null));
		assertTrue(e.getMessage().contains("'weight' not found") && e.getMessage().contains("'height' not found"), e.getMessage());
	}

	@Test
	public void refusesSortingAndBindingByPackedColumns() throws Exception {
		ITableAccessor acc = filled("refuse");
		// Sorting by a packed column raises PersistenceLayerException, while an in-list on one
		// raises IllegalArgumentException.
		assertThrows(PersistenceLayerException.class,
				() -> acc.findSorted(null, List.of(new OrderingDefinition("note", SortType.ASC)), 0, 0));
		assertThrows(IllegalArgumentException.class, () -> acc.createInList("note", null));
	}
}
