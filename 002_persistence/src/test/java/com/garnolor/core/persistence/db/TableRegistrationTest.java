/*
 * Tests registerTable on the person table. It checks that keys and indexes get the t_ prefix and
 * that registering an unchanged definition emits no SQL. A changed definition with processing off
 * only prints the script, and with processing on it alters the column type and rebuilds the index.
 * register captures what the layer prints while persistence.displaySqlCommands is set, which is
 * how the tests see the generated SQL.
 */
package com.garnolor.core.persistence.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.sql.database.DbModuleBean;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registering tables.
 */
public class TableRegistrationTest {

	@TempDir
	Path config;

	/**
	 * System.out and the property are JVM-wide, so the finally block restores both even when
	 * registration throws, and later output is not captured.
	 */
	private static String register(SqlPersistenceLayer layer, List<PersistenceColumnInfo> columns, List<TableIndex> indexes,
			boolean process) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		System.setProperty("persistence.displaySqlCommands", "true");
		try {
			layer.registerTable("person", columns, indexes, "id", PersistenceProcessingMode.ALTER_ALL, process);
		} finally {
			System.setOut(out);
			System.clearProperty("persistence.displaySqlCommands");
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void createsKeepsAndAltersTables() throws Exception {
		SqlPersistenceLayer layer = Layers.create("register", config, false);
		List<TableIndex> indexes = Arrays.asList(new TableIndex("person_name", new String[] {"name"}));
		Layers.person(layer);
		IConnection c = Layers.dataSource("register").getNonTransactionalConnection();
		try {
			Map<String, List<String>> dbIndexes = SqlUtils.readTableIndexes("t_person", c);
			assertEquals(Map.of("T_PERSON_PK", List.of("ID"), "T_PERSON_NAME", List.of("NAME")), dbIndexes);
			// Registering the definition the table already has prints nothing, so no statements
			// are produced when nothing differs.
			assertEquals("", register(layer, Layers.personColumns(), indexes, true));

			List<PersistenceColumnInfo> changed = new ArrayList<PersistenceColumnInfo>(Layers.personColumns());
			changed.set(1, Layers.column("name", PersistenceColumnType.STRING, 40));
			List<TableIndex> changedIndexes = Arrays.asList(new TableIndex("person_name", new String[] {"name", "age"}));
			// With processing off, the printed script mentions 'noModify' mode, the wider
			// VARCHAR(40) and dropping the index, but the database column stays at 10 characters.
			String script = register(layer, changed, changedIndexes, false);
			assertTrue(script.contains("'noModify' mode") && script.contains("VARCHAR(40)") && script.contains("DROP INDEX"), script);
			assertEquals("CHARACTER VARYING(10)", SqlUtils.readTableColumns("t_person", null, c).get("NAME"));

			// With processing on, the same change widens name in place and rebuilds T_PERSON_NAME
			// over name and age.
			assertTrue(register(layer, changed, changedIndexes, true).contains("ALTER COLUMN name SET DATA TYPE VARCHAR(40)"));
			assertEquals("CHARACTER VARYING(40)", SqlUtils.readTableColumns("t_person", null, c).get("NAME"));
			assertEquals(List.of("NAME", "AGE"), SqlUtils.readTableIndexes("t_person", c).get("T_PERSON_NAME"));
		} finally {
			c.close();
		}
	}

	@Test
	public void refusesInvalidDefinitions() throws Exception {
		SqlPersistenceLayer layer = Layers.create("invalid", config, false);
		List<PersistenceColumnInfo> columns = Layers.personColumns();
		List<TableIndex> noIndexes = Collections.emptyList();
		PersistenceProcessingMode mode = PersistenceProcessingMode.ALTER_ALL;
		// Each definition is refused: no key column, a key that is not a column, an index on an
		// unknown column, and a column with an unknown explicit type.
		assertThrows(PersistenceLayerException.class, () -> layer.registerTable("person", columns, noIndexes, null, mode, true));
		assertThrows(PersistenceLayerException.class, () -> layer.registerTable("person", columns, noIndexes, "code", mode, true));
		assertThrows(PersistenceLayerException.class, () -> layer.registerTable("person", columns,
				Arrays.asList(new TableIndex("person_code", new String[] {"code"})), "id", mode, true));
		assertThrows(PersistenceLayerException.class, () -> layer.registerTable("person",
				Arrays.asList(new PersistenceColumnInfo("id", PersistenceColumnType.LONG_INTEGER, DbModuleBean.NO_VALUE, DbModuleBean.NO_VALUE, "NO_SUCH_TYPE")),
				noIndexes, "id", mode, true));
	}
}
