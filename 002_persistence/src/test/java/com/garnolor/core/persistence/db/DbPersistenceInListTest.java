/*
 * Tests in-lists of the SQL persistence layer on a table named "per-son", which needs quoting in
 * SQL. An in-list is created on one column with optional extra equality conditions and is fed
 * request values. It then reports each matched row paired with the index of the request it
 * matched, and the table rows that matched no request. Disposing the in-list is expected to leave
 * its helper table t_ATCM_INLST_DATA_ empty, and an unknown column is refused.
 */
package com.garnolor.core.persistence.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceInList;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.sql.IConnection;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In-lists, on a table whose name must be quoted.
 */
public class DbPersistenceInListTest {

	@TempDir
	Path config;

	@Test
	public void matchesRequestsInOrder() throws Exception {
		SqlPersistenceLayer layer = Layers.create("inlist", config, false);
		IPersistedTable person = layer.registerTable("per-son", Layers.personColumns(), null, "id", PersistenceProcessingMode.ALTER_ALL, true);
		IPersistenceTransaction tx = layer.createTransaction();
		ITableAccessor acc = tx.getTableAccessor(person);
		long[] ids = new long[3];
		String[] names = {"ann", "bob", "cy"};
		for (int i = 0; i < 3; i++) {
			ids[i] = tx.nextId();
			ITableRow row = acc.createNew(ids[i]);
			row.setValue("name", names[i]);
			row.setValue("note", i == 1 ? "y" : "x");
		}

		// The requests are cy's id at index 0, -1 (matching nothing) at index 1 and ann's id at
		// index 2; the matches carry request indexes 0 and 2, and bob is the only unmatched row.
		IPersistenceInList byId = acc.createInList("id", null);
		byId.addRequest(ids[2]);
		byId.addRequest(-1L);
		byId.addRequest(ids[0]);
		assertEquals(List.of("0:cy", "2:ann"), entries(byId.getMatched()));
		assertEquals(List.of("bob"), rows(byId.getUnmatched()));
		byId.dispose();
		assertEquals(0, countListRows(tx));

		// The extra condition note = x limits candidates to ann and cy, so requesting bob (note y)
		// finds nothing, cy matches request 1, and ann is reported as unmatched.
		IPersistenceInList byName = acc.createInList("name", Collections.singletonMap("note", "x"));
		byName.addRequest("bob");
		byName.addRequest("cy");
		assertEquals(List.of("1:cy"), entries(byName.getMatched()));
		assertEquals(List.of("ann"), rows(byName.getUnmatched()));
		byName.dispose();

		// A column the table does not have ("weight") is rejected.
		assertThrows(IllegalArgumentException.class, () -> acc.createInList("weight", null));
		tx.commit();
	}

	private static List<String> entries(IDisposableIterable<IPersistenceInList.RowInListEntry> matched) throws Exception {
		List<String> out = new ArrayList<String>();
		for (IPersistenceInList.RowInListEntry entry : matched) {
			out.add(entry.getIndex() + ":" + entry.getRow().getValue("name"));
		}
		// Both helpers dispose the iterable after reading it.
		matched.dispose();
		return out;
	}

	private static List<Object> rows(IDisposableIterable<ITableRow> unmatched) throws Exception {
		List<Object> names = Layers.names(unmatched);
		unmatched.dispose();
		return names;
	}

	private static long countListRows(IPersistenceTransaction tx) throws Exception {
		// Uses the transaction's own connection, so the count sees rows the in-list wrote in this
		// uncommitted transaction.
		IConnection c = ((SqlPersistenceTransaction) tx).getConnection();
		ResultSet rs = c.prepareStatement("SELECT COUNT(*) FROM t_ATCM_INLST_DATA_").executeQuery();
		rs.next();
		return rs.getLong(1);
	}
}
