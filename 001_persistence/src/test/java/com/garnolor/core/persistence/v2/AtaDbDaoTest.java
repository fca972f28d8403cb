/*
 * Exercises the v2 persistence layer against a shared H2 in-memory database. Each test registers a
 * dept table and an emp table under its own prefix, works inside transactions from the layer, and
 * reads back through RowDao or a table accessor. Emp rows are Object arrays in the column order
 * ID, NAME, DEPT, SALARY, NOTE, with ID generated on insert. The tests cover batched writes with
 * commit and rollback, conditions built with each relational operator, null values and nested
 * groups, joins, bulk update and delete by condition, and the errors raised for malformed rows and
 * conditions.
 */
package com.garnolor.core.persistence.v2;

import static com.garnolor.core.persistence.v2.AtaDbRelationalOperator.IN;
import static com.garnolor.core.persistence.v2.AtaDbRelationalOperator.LIKE;
import static com.garnolor.core.persistence.v2.AtaDbRelationalOperator.LOWER_EQ;
import static com.garnolor.core.persistence.v2.AtaDbRelationalOperator.NE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.core.persistence.v2.AtaDbOrderBy.AtaDbSortType;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.sql.JdbcDataSource;
import com.garnolor.dqc.io.jdbc.Table;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A DAO and its table accessor writing, querying and joining rows in transactions.
 */
public class AtaDbDaoTest {

	/**
	 * One database serves every test; the distinct table prefix passed to open keeps each test's
	 * tables apart.
	 */
	private static final JdbcDataSource DS = new JdbcDataSource("jdbc:h2:mem:v2dao;DB_CLOSE_DELAY=-1");

	private static final AtaDbOrderBy BY_NAME = new AtaDbOrderBy("NAME");

	/** A DAO whose beans are the rows themselves. */
	static class RowDao extends AtaDbDao<Object[], AtaDbException> {

		/**
		 * Takes the accessor from the transaction, so every DAO call runs inside that transaction.
		 */
		RowDao(AtaDbTransaction tx, AtaDbTable table) throws AtaDbException {
			super(tx, tx.getTableAccessor(table));
		}

		@Override
		protected Object[] makeDaoBean(Object[] row) {
			return row;
		}

		@Override
		protected Object[] makeRow(Object[] bean) {
			// Cloned so that the array passed to the layer is separate from the caller's bean.
			return bean.clone();
		}

		@Override
		protected AtaDbException wrapException(AtaDbException e) {
			// Passes AtaDbException through unchanged, so the tests can assert on it directly.
			return e;
		}
	}

	private AtaDbLayer layer;
	private AtaDbTable dept;
	private AtaDbTable emp;

	@Test
	public void writesInBatchesAndCommitsOrRollsBack() throws Exception {
		// With a batch size of 10, the two inserts below are fewer than one batch, yet the find
		// that follows must already return them.
		open("flow_", 10);
		AtaDbTransaction tx = layer.createTransaction();
		RowDao emps = new RowDao(tx, emp);
		// ID is null so that the layer generates it; insert returns the new id, which update and
		// delete later use.
		long ann = emps.insert(new Object[] {null, "Ann", "R", 100, null});
		long bob = emps.insert(new Object[] {null, "Bob", "R", 200, null});
		assertEquals(List.of("Ann", "Bob"), names(emps.find(AtaDbQueryParameters.NO_PARAMS, BY_NAME)));
		// Update and delete locate the row by the ID in element 0.
		emps.update(new Object[] {bob, "Bob", "R", 250, "raised"});
		emps.delete(new Object[] {ann, "Ann", "R", 100, null});
		emps.insert(new Object[] {null, "Cid", "S", 300, null});
		tx.commit();

		tx = layer.createTransaction();
		emps = new RowDao(tx, emp);
		List<Object[]> rows = emps.find(AtaDbQueryParameters.NO_PARAMS, BY_NAME);
		assertEquals(List.of("Bob", "Cid"), names(rows));
		assertArrayEquals(new Object[] {bob, "Bob", "R", 250, "raised"}, rows.get(0));
		emps.insert(new Object[] {null, "Dan", null, 150, null});
		// Dan, inserted with a null DEPT, is counted before the rollback; the next transaction
		// sees only Bob and Cid.
		assertEquals(3, emps.find().size());
		tx.rollback();

		tx = layer.createTransaction();
		assertEquals(List.of("Bob", "Cid"), names(new RowDao(tx, emp).find(AtaDbQueryParameters.NO_PARAMS, BY_NAME)));
		tx.rollback();
	}

	@Test
	public void findsByOperatorsNullsAndGroups() throws Exception {
		open("query_", 1);
		seed();
		AtaDbTransaction tx = layer.createTransaction();
		RowDao emps = new RowDao(tx, emp);
		// Seeded rows: Ann R 100 null, Bob R 200 "lead", Cid S 300 "new", Dan null 150 null.
		assertEquals(List.of("Ann", "Bob"), names(emps.find(new AtaDbQueryParameters("DEPT", "R"), BY_NAME)));
		assertEquals(List.of("Ann", "Cid", "Dan"), names(emps.find(new AtaDbQueryParameters("NAME", NE, "Bob"), BY_NAME)));
		assertEquals(List.of("Ann", "Dan"), names(emps.find(new AtaDbQueryParameters("NAME", LIKE, "%n"), BY_NAME)));
		// IN accepts an array as well as a List, and parameters added to one set are combined with
		// AND: Ann, Bob and Cid minus SALARY 200 leaves Ann and Cid.
		assertEquals(List.of("Ann", "Cid"), names(emps.find(new AtaDbQueryParameters("NAME", IN, new Object[] {"Ann", "Bob", "Cid"})
				.addParameter("SALARY", NE, 200), BY_NAME)));
		assertEquals(List.of("Cid", "Dan"), names(emps.find(new AtaDbQueryParameters("SALARY", IN, List.of(150, 300)), BY_NAME)));
		// LOWER_EQ lower-cases the column, so "bob" matches the stored "Bob".
		assertEquals(List.of("Bob"), names(emps.find(new AtaDbQueryParameters("NAME", LOWER_EQ, "bob"), BY_NAME)));
		// A null value with the default EQ selects rows whose NOTE is null (Ann and Dan), and
		// SALARY <> 100 then removes Ann.
		assertEquals(List.of("Dan"), names(emps.find(new AtaDbQueryParameters("NOTE", null).addParameter("SALARY", NE, 100), BY_NAME)));
		// NE with null selects non-null NOTE: Bob and Cid.
		assertEquals(List.of("Bob", "Cid"), names(emps.find(new AtaDbQueryParameters("NOTE", NE, null), BY_NAME)));
		// DEPT = R AND (NAME = Bob OR NAME = Cid) AND an empty group; the empty group adds no
		// constraint, so only Bob remains.
		AtaDbQueryParameters group = new AtaDbQueryParameters("DEPT", "R")
				.addParameters(new AtaDbQueryParameters(AtaDbLogicalOperator.OR).addParameter("NAME", "Bob").addParameter("NAME", "Cid"))
				.addParameters(new AtaDbQueryParameters());
		assertEquals(List.of("Bob"), names(emps.find(group, BY_NAME)));
		// Salaries descending: 300, 200, 150, 100.
		assertEquals(List.of("Cid", "Bob", "Dan", "Ann"),
				names(emps.find(AtaDbQueryParameters.NO_PARAMS, new AtaDbOrderBy("SALARY", AtaDbSortType.DESC))));

		// Element 3 is SALARY; findFirst returns null when nothing matches, as the next line
		// checks.
		assertEquals(300, emps.findFirst("NAME", "Cid")[3]);
		assertNull(emps.findFirst("NAME", "Zed"));
		// Given a column list, the accessor returns only those columns, in that order.
		assertArrayEquals(new Object[] {300, "Cid"}, tx.getTableAccessor(emp)
				.findFirst(List.of("SALARY", "NAME"), new AtaDbQueryParameters("DEPT", "S"), null));
		tx.rollback();
	}

	@Test
	public void findsAcrossJoinedTables() throws Exception {
		open("join_", 1);
		seed();
		AtaDbTransaction tx = layer.createTransaction();
		// Joins emp to dept on DEPT and filters on the dept TITLE; Dan, whose DEPT is null, has no
		// dept row and is left out.
		List<Object[]> research = new RowDao(tx, emp).findJoin(new RowDao(tx, dept), "DEPT", new AtaDbQueryParameters("TITLE", "Research"), BY_NAME);
		assertEquals(List.of("Ann", "Bob"), names(research));

		AtaDbTableAccessor e = tx.getTableAccessor(emp);
		AtaDbTableAccessor d = tx.getTableAccessor(dept);
		// Joined rows hold the five emp columns followed by the three dept columns, so index 1 is
		// NAME, 3 is SALARY and 7 is the dept TITLE. Ann is excluded by SALARY <> 100, Dan by the
		// join, and "%s%" matches both Research and Sales.
		IDisposableIterable<Object[]> rows = e.buildFinder(new AtaDbQueryParameters("SALARY", NE, 100), null)
				.join(d, "DEPT").where(d, new AtaDbQueryParameters("TITLE", LIKE, "%s%"))
				.orderBy(e, new AtaDbOrderBy("SALARY", AtaDbSortType.DESC)).execute();
		List<String> found = new ArrayList<>();
		for (Object[] row : rows) {
			found.add(row[1] + "/" + row[3] + "/" + row[7]);
		}
		// Disposed once iteration is finished.
		rows.dispose();
		assertEquals(List.of("Cid/300/Sales", "Bob/200/Research"), found);
		tx.rollback();
	}

	@Test
	public void updatesAndDeletesByCondition() throws Exception {
		open("bulk_", 5);
		seed();
		AtaDbTransaction tx = layer.createTransaction();
		AtaDbTableAccessor acc = tx.getTableAccessor(emp);
		RowDao emps = new RowDao(tx, emp);
		emps.insert(new Object[] {null, "Eve", "S", 50, null});
		// The first argument holds the values to set and the second the condition; Cid and Eve are
		// in S, so 2 rows change.
		assertEquals(2, acc.update(new AtaDbQueryParameters("NOTE", "moved").addParameter("DEPT", "X"), new AtaDbQueryParameters("DEPT", "S")));
		assertEquals(List.of("Cid", "Eve"), names(emps.find(new AtaDbQueryParameters("NOTE", "moved").addParameter("DEPT", "X"), BY_NAME)));
		// Deleting by condition removes Ann and Bob, the rows with SALARY 100 and 200.
		emps.delete(new AtaDbQueryParameters("SALARY", IN, new Object[] {100, 200}));
		assertEquals(List.of("Cid", "Dan", "Eve"), names(emps.find(AtaDbQueryParameters.NO_PARAMS, BY_NAME)));
		// Called with no condition, delete empties the table.
		acc.delete();
		assertTrue(emps.find().isEmpty());
		tx.rollback();
	}

	@Test
	public void refusesMalformedRowsAndConditions() throws Exception {
		open("bad_", 1);
		AtaDbTransaction tx = layer.createTransaction();
		AtaDbTableAccessor acc = tx.getTableAccessor(emp);
		RowDao emps = new RowDao(tx, emp);
		// An insert that already carries an ID is refused.
		assertThrows(IllegalArgumentException.class, () -> emps.insert(new Object[] {5L, "Ann", "R", 100, null}));
		// Update values must be plain assignments: an empty set, an NE operator or a null value
		// each raises AtaDbException.
		assertThrows(AtaDbException.class, () -> acc.update(new AtaDbQueryParameters(), AtaDbQueryParameters.NO_PARAMS));
		assertThrows(AtaDbException.class, () -> acc.update(new AtaDbQueryParameters("SALARY", NE, 1), AtaDbQueryParameters.NO_PARAMS));
		assertThrows(AtaDbException.class, () -> acc.update(new AtaDbQueryParameters("NOTE", null), AtaDbQueryParameters.NO_PARAMS));
		// LIKE with null, IN with a single non-collection value, and IN with an empty array are
		// rejected before any query runs.
		assertThrows(IllegalArgumentException.class, () -> emps.find(new AtaDbQueryParameters("NOTE", LIKE, null), null));
		assertThrows(IllegalArgumentException.class, () -> emps.find(new AtaDbQueryParameters("NAME", IN, "Ann"), null));
		assertThrows(IllegalArgumentException.class, () -> emps.find(new AtaDbQueryParameters("NAME", IN, new Object[0]), null));
		tx.rollback();
	}

	/**
	 * Builds a new layer for the given prefix and batch size and registers dept and emp, each with
	 * ID as the primary key.
	 */
	private void open(String prefix, int batchSize) throws AtaDbException {
		layer = new AtaDbLayer(DS, prefix, batchSize);
		Table d = new Table("dept");
		d.addColumn("ID", Long.class);
		d.addColumn("DEPT", String.class, 10);
		d.addColumn("TITLE", String.class, 40);
		d.setPrimaryKeyColumn("ID");
		dept = layer.registerTable(d);
		Table e = new Table("emp");
		e.addColumn("ID", Long.class);
		e.addColumn("NAME", String.class, 40);
		e.addColumn("DEPT", String.class, 10);
		e.addColumn("SALARY", Integer.class);
		e.addColumn("NOTE", String.class, 40);
		e.setPrimaryKeyColumn("ID");
		emp = layer.registerTable(e);
	}

	private void seed() throws AtaDbException {
		// Committed in its own transaction, so each test's transactions start from these rows.
		AtaDbTransaction tx = layer.createTransaction();
		RowDao depts = new RowDao(tx, dept);
		depts.insert(new Object[] {null, "R", "Research"});
		depts.insert(new Object[] {null, "S", "Sales"});
		RowDao emps = new RowDao(tx, emp);
		emps.insert(new Object[] {null, "Ann", "R", 100, null});
		emps.insert(new Object[] {null, "Bob", "R", 200, "lead"});
		emps.insert(new Object[] {null, "Cid", "S", 300, "new"});
		emps.insert(new Object[] {null, "Dan", null, 150, null});
		tx.commit();
	}

	private static List<String> names(List<Object[]> rows) {
		List<String> names = new ArrayList<>();
		for (Object[] row : rows) {
			// Element 1 is NAME in emp rows.
			names.add((String) row[1]);
		}
		return names;
	}
}
