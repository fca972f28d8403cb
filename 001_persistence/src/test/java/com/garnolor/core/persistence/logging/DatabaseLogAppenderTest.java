/*
 * Checks that entries written by a database appender can be read back through the reader that the
 * appender registers in a ServiceRegistry. Each test builds a fresh registry and an H2 in-memory
 * database, logs entries with short pauses between them so their timestamps differ, and then looks
 * the reader up by the name given to the appender. The assertions cover newest-first ordering,
 * stored stack traces, paging, filters on origin, message and level, and that reading leaves no
 * extra database sessions open.
 */
package com.garnolor.core.persistence.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.appenders.Level;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.JdbcDataSource;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Logging to a database table and reading the logs back through the registered reader.
 */
public class DatabaseLogAppenderTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the rows the appender wrote are still there when the reader opens its own connection.
	 */
	private static final String URL = "jdbc:h2:mem:dblog;DB_CLOSE_DELAY=-1";

	@Test
	public void writesLogsAndReadsThemBackNewestFirst() throws Exception {
		ServiceRegistry registry = new ServiceRegistry();
		DatabaseLogAppender appender = new DatabaseLogAppender(() -> registry, new JdbcDataSource(URL), "APP_LOG", "main", "dblog");
		appender.log(Level.INFO, null, "started", null);
		// The 5 ms pause gives the next entry a later timestamp, which the newest-first assertion
		// depends on.
		Thread.sleep(5);
		IllegalStateException boom = new IllegalStateException("boom");
		// the STACKTRACE column holds 5000 characters, less than a trace from deep in the test runner
		boom.setStackTrace(new StackTraceElement[] {new StackTraceElement("Job", "run", "Job.java", 7)});
		appender.log(Level.ERROR, null, "failed", boom);

		// The appender's last constructor argument is the name under which it registered this
		// reader.
		DatabaseLogReader reader = registry.getService(DatabaseLogReader.class, "dblog");
		List<DbLogBean> logs = reader.getLogs(0, 10, null, null, null);
		assertEquals(List.of("failed", "started"), messages(logs));
		DbLogBean failed = logs.get(0);
		assertEquals("main", failed.getOrigin());
		assertEquals("ERROR", failed.getLevel());
		assertTrue(failed.getStacktrace().contains("IllegalStateException: boom"), failed.getStacktrace());
		assertNull(logs.get(1).getStacktrace());
		assertEquals("APP_LOG", reader.getTableName());
		assertEquals(URL, reader.getDataSourceUrl());
	}

	@Test
	public void pagesAndFiltersByOriginMessageAndLevel() throws Exception {
		ServiceRegistry registry = new ServiceRegistry();
		JdbcDataSource ds = new JdbcDataSource("jdbc:h2:mem:dblogfilter;DB_CLOSE_DELAY=-1");
		// Both appenders write to one table through one data source, with origins "web" and
		// "batch"; the reader registered as "web" still returns rows of both origins, because
		// origin is only a filter argument.
		DatabaseLogAppender web = new DatabaseLogAppender(() -> registry, ds, "FILTER_LOG", "web", "web");
		DatabaseLogAppender batch = new DatabaseLogAppender(() -> registry, ds, "FILTER_LOG", "batch", "batch");
		web.log(Level.DEBUG, null, "web one", null);
		Thread.sleep(5);
		batch.log(Level.WARN, null, "batch two", null);
		Thread.sleep(5);
		web.log(Level.ERROR, null, "web three", null);
		Thread.sleep(5);
		batch.log(Level.INFO, null, "batch four", null);

		DatabaseLogReader reader = registry.getService(DatabaseLogReader.class, "web");
		// Counted before the reads so that the final assertion shows the getLogs calls leave no
		// additional sessions open.
		long sessions = sessions(ds);
		// Arguments are first index, count, origin pattern, message pattern and level. Newest
		// first, the rows are batch four, web three, batch two, web one, so skipping 1 and taking
		// 2 yields web three and batch two.
		assertEquals(List.of("web three", "batch two"), messages(reader.getLogs(1, 2, null, null, null)));
		assertEquals(List.of("web three", "web one"), messages(reader.getLogs(0, 10, "we%", null, null)));
		assertEquals(List.of("batch four"), messages(reader.getLogs(0, 10, null, "%four", null)));
		// WARN keeps the WARN and ERROR entries and drops INFO and DEBUG, so the level acts as a
		// minimum.
		assertEquals(List.of("web three", "batch two"), messages(reader.getLogs(0, 10, null, null, Level.WARN)));
		// All three filters combine: origin "batch", a message containing "o" and at least WARN
		// leave only batch two.
		assertEquals(List.of("batch two"), messages(reader.getLogs(0, 10, "batch", "%o%", Level.WARN)));
		assertEquals(sessions, sessions(ds));
	}

	private static long sessions(JdbcDataSource ds) throws Exception {
		IConnection c = ds.getNonTransactionalConnection();
		try {
			ResultSet rs = c.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS").executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			c.close();
		}
	}

	private static List<String> messages(List<DbLogBean> logs) {
		List<String> messages = new ArrayList<>();
		for (DbLogBean log : logs) {
			messages.add(log.getMessage());
		}
		return messages;
	}
}
