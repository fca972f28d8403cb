/*
 * Tests TableTools and the module's TemplateHelper against the H2 configuration. It covers create
 * and alter scripts for tables and indexes, mappings between persistence types, H2 type names and
 * generic names, sequence scripts, and building scripts from several threads at once. Each test
 * gets a fresh module and a connection to the shared in-memory tools database, and tearDown drops
 * all objects so no test sees another's tables.
 */
package com.garnolor.core.persistence.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.sql.common.FileBasedConfigEnvironment;
import com.garnolor.core.sql.database.CommandSequenceResultDataSet;
import com.garnolor.core.sql.database.ConnectionHelper;
import com.garnolor.core.sql.database.DatabaseModule;
import com.garnolor.core.sql.database.DbModuleBean;
import com.garnolor.core.sql.database.TableColumn;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.core.sql.database.TemplateHelper;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.JdbcDataSource;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.io.File;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Building SQL from the module, run on H2.
 */
public class TableToolsTest {

	private DatabaseModule module;
	private TableTools tools;
	private IConnection c;
	private ConnectionHelper helper;

	@BeforeEach
	public void setUp() throws Exception {
		// Reads h2.xml from the config folder beside the working directory; helper runs scripts on
		// connection c.
		module = new DatabaseModule(new FileBasedConfigEnvironment(new File("../config")), "h2.xml");
		tools = TableTools.createInstance(module);
		c = new JdbcDataSource("jdbc:h2:mem:tools;DB_CLOSE_DELAY=-1").getNonTransactionalConnection();
		helper = module.createConnectionHelper(c);
	}

	@AfterEach
	public void tearDown() throws Exception {
		c.executeUpdate("DROP ALL OBJECTS");
		c.close();
	}

	/**
	 * The script is also the failure message, so a statement that fails can be read in the report.
	 */
	private void run(String script) throws Exception {
		assertTrue(helper.createCommandSequenceForScript(script).execute().isOk(), script);
	}

	@Test
	public void createsAndAltersTables() throws Exception {
		// code has no persistence type but an explicit CHAR(4), so a raw database type stands in
		// for a mapped one.
		List<TableColumn> columns = Arrays.asList(tools.createColumn("id", PersistenceColumnType.LONG_INTEGER),
				tools.createColumn("name", PersistenceColumnType.STRING, 50, DbModuleBean.NO_VALUE, null),
				tools.createColumn("code", null, DbModuleBean.NO_VALUE, DbModuleBean.NO_VALUE, "CHAR(4)"));
		List<TableIndex> indexes = Arrays.asList(tools.createTableIndex("person_PK", new String[] {"id"}),
				tools.createTableIndex("person_name", new String[] {"name"}));
		run(tools.createTableScript("person", columns, indexes, c));
		assertTrue(c.getDriverMetadata().tableExists("person"));
		// createAlterTableScript returns null when the table already matches, which is how callers
		// tell that nothing needs changing.
		assertNull(tools.createAlterTableScript("person", columns, indexes, PersistenceProcessingMode.ALTER_ALL, c));

		List<TableColumn> changed = Arrays.asList(columns.get(0), tools.createColumn("name", PersistenceColumnType.STRING, 80, DbModuleBean.NO_VALUE, null),
				tools.createColumn("age", PersistenceColumnType.INTEGER));
		List<TableIndex> changedIndexes = Arrays.asList(indexes.get(0),
				tools.createTableIndex("person_name", new String[] {"name", "age"}));
		// Only the indexes differ here, and ALTER_COLUMNS yields null, so that mode ignores index
		// differences.
		assertNull(tools.createAlterTableScript("person", columns, changedIndexes, PersistenceProcessingMode.ALTER_COLUMNS, c));
		// ALTER_ALL widens name to 80, adds age and rebuilds person_name over name and age.
		run(tools.createAlterTableScript("person", changed, changedIndexes, PersistenceProcessingMode.ALTER_ALL, c));

		Map<String, String> dbColumns = SqlUtils.readTableColumns("person", module.getNonParametricTypes(), c);
		assertEquals("CHARACTER VARYING(80)", dbColumns.get("NAME"));
		assertEquals("INTEGER", dbColumns.get("AGE"));
		assertEquals(Arrays.asList("NAME", "AGE"), SqlUtils.readTableIndexes("person", c).get("PERSON_NAME"));
		// Once the changes are applied, the same definition compares equal and a second pass
		// yields null.
		assertNull(tools.createAlterTableScript("person", changed, changedIndexes, PersistenceProcessingMode.ALTER_ALL, c));

		// Leaving age and the name index out of the definition makes ALTER_ALL drop them, leaving
		// 2 columns and only the primary key index.
		run(tools.createAlterTableScript("person", changed.subList(0, 2), changedIndexes.subList(0, 1), PersistenceProcessingMode.ALTER_ALL, c));
		assertEquals(2, SqlUtils.readTableColumns("person", module.getNonParametricTypes(), c).size());
		assertEquals(1, SqlUtils.readTableIndexes("person", c).size());
	}

	@Test
	public void mapsTypes() {
		// STRING with size 40 becomes VARCHAR(40); FLOAT with no size or scale gets
		// NUMERIC(30,10).
		assertEquals("VARCHAR(40)", tools.mapToDbType(PersistenceColumnType.STRING, 40, DbModuleBean.NO_VALUE));
		assertEquals("NUMERIC(30,10)", tools.mapToDbType(PersistenceColumnType.FLOAT, DbModuleBean.NO_VALUE, DbModuleBean.NO_VALUE));
		// H2 reports VARCHAR columns as CHARACTER VARYING, and mapToGenericType folds that
		// spelling back.
		assertEquals("VARCHAR(40)", tools.mapToGenericType("CHARACTER VARYING(40)"));
		assertEquals("BIGINT", tools.mapToGenericType("BIGINT"));
		// NUMERIC precision picks the integer type: 9 digits gives INTEGER, 10 gives LONG_INTEGER
		// and 38 gives BIG_INTEGER, while a scale makes it FLOAT.
		assertEquals("INTEGER", tools.mapToDQCType("NUMERIC(9)"));
		assertEquals("LONG_INTEGER", tools.mapToDQCType("NUMERIC(10)"));
		assertEquals("BIG_INTEGER", tools.mapToDQCType("NUMERIC(38)"));
		assertEquals("FLOAT", tools.mapToDQCType("NUMERIC(30,10)"));
		assertEquals("BOOLEAN", tools.mapToDQCType("BOOLEAN"));
		assertEquals("DATETIME", tools.mapToDQCType("TIMESTAMP"));
		assertEquals("CLOB", tools.mapToDQCType("CHARACTER LARGE OBJECT"));
		assertEquals("BLOB", tools.mapToDQCType("BINARY LARGE OBJECT"));
	}

	@Test
	public void buildsSequenceAndIndexScripts() throws Exception {
		TemplateHelper th = module.createTemplateHelper(c.getDriverMetadata());
		run("CREATE TABLE T (A INT, B INT)");
		// The column list keeps its order, verified as A then B in the created index.
		run(th.createCreateIndexScript("T_AB", "T", Arrays.asList("A", "B"), null));
		assertEquals(Arrays.asList("A", "B"), SqlUtils.readTableIndexes("T", c).get("T_AB"));
		run(th.createDropIndexScript("T_AB", "T", null));
		assertTrue(SqlUtils.readTableIndexes("T", c).isEmpty());

		run(th.createCreateSequenceScript("seq"));
		// The new sequence yields 1 and then 2; each result set is closed before the next query.
		for (int expected = 1; expected <= 2; expected++) {
			CommandSequenceResultDataSet next = helper.createCommandSequenceForScript(th.createSequenceNextvalScript("seq")).executeQuery();
			ResultSet rs = next.getResultSet();
			assertTrue(rs.next());
			assertEquals(expected, rs.getLong(1));
			next.safeClose();
		}
		run(th.createSequenceDropScript("seq"));
		assertTrue(!c.getDriverMetadata().objectExists("seq", "SEQUENCE"));
	}

	@Test
	public void buildsEachThreadsOwnScripts() throws Exception {
		// Four threads each rebuild the scripts for their own table name 5000 times on one shared
		// TemplateHelper. All 20000 results must equal the string built beforehand, so a build for
		// one name never picks up another thread's name or columns.
		TemplateHelper th = module.createTemplateHelper(c.getDriverMetadata());
		AtomicInteger right = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String name = "T" + t;
			List<TableColumn> columns = Arrays.asList(new TableColumn("C" + t, "INT"));
			String expected = th.createCreateScript(name, columns) + th.createCreateSequenceScript(name) + th.createSequenceNextvalScript(name);
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 5000; i++) {
					if (expected.equals(th.createCreateScript(name, columns) + th.createCreateSequenceScript(name) + th.createSequenceNextvalScript(name))) {
						right.incrementAndGet();
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(20000, right.get());
	}
}
