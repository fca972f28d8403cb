/*
 * Test helpers that connect SqlPersistenceLayer to a named in-memory H2 database and a temporary
 * config folder, and define the person table the tests register. create copies the shared H2
 * config and writes the descriptor into the folder before it builds the layer, so the descriptor
 * file exists even when withDescriptor is false and the file is not named. dataSource opens the
 * same named database again, which lets tests inspect tables directly or build a second layer on
 * data a first one wrote.
 */
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.sql.common.FileBasedConfigEnvironment;
import com.garnolor.core.sql.database.DbModuleBean;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.dqc.commons.sql.JdbcDataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds SQL persistence layers on in-memory H2 databases for the tests, with the person table
 * the tests share.
 */
class Layers {

	/**
	 * Descriptor that packs the note* columns of the person table and all but the key of the memo
	 * table into the BLOB storage column, gives the table an alias in selects, puts an unmapped
	 * column first in them and turns ascending sorts into descending ones.
	 */
	static final String DESCRIPTOR = "<setup><tables><table><name>person</name><columns>"
			+ "<column><name>note*</name><strategy>BLOB</strategy></column></columns></table>"
			+ "<table><name>memo</name><defaultStrategy>BLOB</defaultStrategy><columns><column><name>id</name><strategy>PLAIN</strategy>"
			+ "</column></columns></table></tables>"
			+ "<commandCustomizations><customization><contains>^SELECT</contains><part>ORDER BY (\\w+) ASC</part>"
			+ "<replacement>ORDER BY $1 DESC</replacement></customization><customization><contains>^SELECT</contains>"
			+ "<part>FROM t_person</part><replacement>FROM t_person p</replacement></customization><customization><contains>^SELECT</contains>"
			+ "<part>^SELECT </part><replacement>SELECT 0 AS extra, </replacement></customization></commandCustomizations></setup>";

	static JdbcDataSource dataSource(String db) {
		// The URL is keyed only by db, so calls with the same name reach the same in-memory
		// database within the JVM; DB_CLOSE_DELAY=-1 keeps it alive after its last connection
		// closes.
		return new JdbcDataSource("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
	}

	static SqlPersistenceLayer create(String db, Path configDir, boolean withDescriptor) throws Exception {
		// The source path is relative to the working directory, so the tests expect to run from
		// the module folder with config as a sibling; REPLACE_EXISTING lets create run repeatedly
		// on one folder.
		Files.copy(new File("../config/h2.xml").toPath(), configDir.resolve("h2.xml"), StandardCopyOption.REPLACE_EXISTING);
		Files.write(configDir.resolve("descriptor.xml"), DESCRIPTOR.getBytes("UTF-8"));
		// t_ is the table-name prefix the tests look for (t_person, t_id_seq); a null descriptor
		// name leaves the written descriptor file unused.
		return SqlPersistenceLayer.createPersistenceLayer(dataSource(db), "t_", "h2", withDescriptor ? "descriptor.xml" : null,
				new FileBasedConfigEnvironment(configDir.toFile()));
	}

	static List<Object> names(Iterable<ITableRow> rows) {
		List<Object> names = new ArrayList<Object>();
		for (ITableRow row : rows) {
			names.add(row.getValue("name"));
		}
		return names;
	}

	/**
	 * Leaves the last argument null, the slot a registration test fills with a type name it
	 * expects to be refused.
	 */
	static PersistenceColumnInfo column(String name, PersistenceColumnType type, int size) {
		return new PersistenceColumnInfo(name, type, size, DbModuleBean.NO_VALUE, null);
	}

	/**
	 * The column order is fixed: TableRegistrationTest replaces index 1 (name) by position. name
	 * is capped at 10 characters, and both note and noted match the descriptor's note* pattern.
	 */
	static List<PersistenceColumnInfo> personColumns() {
		return Arrays.asList(column("id", PersistenceColumnType.LONG_INTEGER, DbModuleBean.NO_VALUE),
				column("name", PersistenceColumnType.STRING, 10),
				column("age", PersistenceColumnType.INTEGER, DbModuleBean.NO_VALUE),
				column("note", PersistenceColumnType.STRING, DbModuleBean.NO_VALUE),
				column("noted", PersistenceColumnType.DATETIME, DbModuleBean.NO_VALUE));
	}

	/**
	 * Registers person with id as key and one index on name under ALTER_ALL, with the last flag
	 * true so changes are applied; the registration test expects T_PERSON_PK and T_PERSON_NAME to
	 * result.
	 */
	static IPersistedTable person(SqlPersistenceLayer layer) throws Exception {
		return layer.registerTable("person", personColumns(), Arrays.asList(new TableIndex("person_name", new String[] {"name"})),
				"id", PersistenceProcessingMode.ALTER_ALL, true);
	}
}
