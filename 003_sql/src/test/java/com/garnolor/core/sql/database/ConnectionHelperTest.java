/*
 * Runs SQL scripts through a ConnectionHelper built from the H2 module on an in-memory database.
 * It checks how a script is split into commands, where a failing sequence stops, and how a
 * sequence ending in a SELECT returns its rows. It also runs a plain JDBC batch on the same
 * connection in between.
 */
package com.garnolor.core.sql.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.core.sql.common.FileBasedConfigEnvironment;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.JdbcDataSource;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Running SQL scripts and batches.
 */
public class ConnectionHelperTest {

	@Test
	public void runsScriptsAndBatches() throws Exception {
		DatabaseModule module = new DatabaseModule(new FileBasedConfigEnvironment(DatabaseModuleTest.CONFIG), "h2.xml");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive until the JVM ends, instead of
		// dropping it when its last connection closes.
		IConnection c = new JdbcDataSource("jdbc:h2:mem:scripts;DB_CLOSE_DELAY=-1").getNonTransactionalConnection();
		try {
			ConnectionHelper helper = module.createConnectionHelper(c);
			CommandSequence create = helper.createCommandSequenceForScript("CREATE TABLE T (A INT); INSERT INTO T VALUES (1); ");
			assertEquals(2, create.getCommandCount());
			assertTrue(create.execute().isOk());

			// The second statement names a table that does not exist, so the failure is reported
			// at index 1, counting from zero; the insert of 2 before it has already run.
			CommandSequenceResult failed = helper.createCommandSequenceForScript(
					"INSERT INTO T VALUES (2);INSERT INTO NOPE VALUES (1);INSERT INTO T VALUES (3)").execute();
			assertFalse(failed.isOk());
			assertEquals(1, failed.getExceptionIndex());

			CommandBatch batch = new CommandBatch(c.getJdbcConnection().createStatement());
			batch.addToBatch("INSERT INTO T VALUES (4)");
			batch.addToBatch("INSERT INTO T VALUES (5)");
			batch.execute();
			batch.dispose();

			// executeQuery runs the insert and then hands back the result set of the closing
			// SELECT, which the caller must close with safeClose.
			CommandSequenceResultDataSet result = helper.createCommandSequenceForScript(
					"INSERT INTO T VALUES (6); SELECT COUNT(*), MAX(A) FROM T").executeQuery();
			assertTrue(result.isOk());
			ResultSet rs = result.getResultSet();
			assertTrue(rs.next());
			// Five rows: 1 and 2 from the scripts, 4 and 5 from the batch, and 6. The 3 is missing
			// because the sequence stopped at the failing insert, so the maximum is 6.
			assertEquals(5, rs.getInt(1));
			assertEquals(6, rs.getInt(2));
			result.safeClose();

			assertFalse(helper.createCommandSequenceForScript("SELECT * FROM NOPE").executeQuery().isOk());
		} finally {
			c.close();
		}
	}
}
