/*
 * Demonstrates the persistence layer end to end on a fresh H2 file database. It builds a layer
 * with table prefix ex_ from the h2 module and registers a person table with an index on city. It
 * then inserts four rows in one transaction, and in a second transaction queries the Oslo rows and
 * aggregates by city. Finally it writes one line through a database log appender and reads it back
 * through the DatabaseLogReader found in the registry the appender was given.
 */
package com.garnolor.core.example;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationMethod;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;
import com.garnolor.core.persistence.db.SqlPersistenceLayer;
import com.garnolor.core.persistence.logging.DatabaseLogAppender;
import com.garnolor.core.persistence.logging.DatabaseLogReader;
import com.garnolor.core.persistence.logging.DbLogBean;
import com.garnolor.core.sql.common.FileBasedConfigEnvironment;
import com.garnolor.core.sql.database.DbModuleBean;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.dqc.commons.logging.appenders.Level;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.sql.JdbcDataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs the main flow of the library on an H2 file database: a layer, a table, a transaction with
 * rows, a query, an aggregate and a log line read back.
 *
 * Arguments: the folder holding h2.xml, and the database file (without extension).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File config = new File(args[0]);
		File db = new File(args[1]);
		// H2 stores a file database as the name plus .mv.db, so deleting that file first makes
		// each run start from an empty database.
		new File(db.getPath() + ".mv.db").delete();
		JdbcDataSource dataSource = new JdbcDataSource("jdbc:h2:" + db.getAbsolutePath());

		SqlPersistenceLayer layer = SqlPersistenceLayer.createPersistenceLayer(dataSource, "ex_", "h2", null,
				new FileBasedConfigEnvironment(config));
		List<PersistenceColumnInfo> columns = Arrays.asList(column("id", PersistenceColumnType.LONG_INTEGER),
				column("name", PersistenceColumnType.STRING), column("city", PersistenceColumnType.STRING),
				column("age", PersistenceColumnType.INTEGER));
		IPersistedTable person = layer.registerTable("person", columns,
				Arrays.asList(new TableIndex("person_city", new String[] {"city"})), "id", PersistenceProcessingMode.ALTER_ALL, true);
		System.out.println("Registered table ex_person");

		IPersistenceTransaction tx = layer.createTransaction();
		ITableAccessor people = tx.getTableAccessor(person);
		// Each row is name, city and age, in the order setValue writes them below; each row's id
		// comes from tx.nextId().
		Object[][] rows = {{"Ann", "Oslo", 34}, {"Bob", "Lima", 27}, {"Cy", "Oslo", 45}, {"Dee", "Lima", 31}};
		for (Object[] values : rows) {
			ITableRow row = people.createNew(tx.nextId());
			row.setValue("name", values[0]);
			row.setValue("city", values[1]);
			row.setValue("age", values[2]);
		}
		tx.commit();
		System.out.println("Committed " + rows.length + " rows");

		tx = layer.createTransaction();
		people = tx.getTableAccessor(person);
		// Equality on city, so with the rows above it prints Ann, 34 and Cy, 45.
		for (ITableRow row : people.find(Collections.singletonMap("city", (Object) "Oslo"))) {
			System.out.println("Found in Oslo: " + row.getValue("name") + ", " + row.getValue("age"));
		}
		// Groups by city with a count of all rows named people and the maximum age named oldest.
		// With the data above, Oslo gives 2 people, oldest 45, and Lima gives 2 people, oldest 31.
		List<AggregationResultRow> byCity = people.aggregate(Arrays.asList(
				new AggregationDefinition(AggregationMethod.COUNT, "*", "people", PersistenceColumnType.LONG_INTEGER),
				new AggregationDefinition(AggregationMethod.MAX, "age", "oldest", PersistenceColumnType.INTEGER)),
				Arrays.asList("city"), null);
		for (AggregationResultRow group : byCity) {
			System.out.println("City " + group.getColumnValue("city") + ": " + group.getColumnValue("people")
					+ " people, oldest " + group.getColumnValue("oldest"));
		}
		tx.commit();

		ServiceRegistry registry = new ServiceRegistry();
		// The lambda supplies the registry the appender is built with, which is where the reader
		// looked up below comes from.
		DatabaseLogAppender appender = new DatabaseLogAppender(() -> registry, dataSource, "APP_LOG", "example", "dblog");
		appender.log(Level.INFO, null, "Example stored " + rows.length + " people", null);
		// Looked up under the same name, dblog, that was passed to the appender.
		DatabaseLogReader reader = registry.getService(DatabaseLogReader.class, "dblog");
		for (DbLogBean log : reader.getLogs(0, 10, null, null, Level.INFO)) {
			System.out.println("Log in " + reader.getTableName() + ": " + log.getLevel() + " " + log.getOrigin() + " - " + log.getMessage());
		}
	}

	private static PersistenceColumnInfo column(String name, PersistenceColumnType type) {
		return new PersistenceColumnInfo(name, type, DbModuleBean.NO_VALUE, DbModuleBean.NO_VALUE, null);
	}
}
