/*
 * Queues SQL commands on one JDBC Statement, sends them together in execute, and closes the
 * statement in dispose.
 */
package com.garnolor.core.sql.database;

import java.sql.SQLException;
import java.sql.Statement;

public class CommandBatch {
    private Statement statement;

    public CommandBatch(Statement statement) {
        this.statement = statement;
    }

    public void addToBatch(String command) throws SQLException {
        statement.addBatch(command);
    }

    public void execute() throws SQLException {
        int[] updateCounts = statement.executeBatch();
        for (int i = 0; i < updateCounts.length; i++) {
            // The first EXECUTE_FAILED count becomes an exception naming its zero-based position,
            // e.g. a failed third command reports position 2.
            if (updateCounts[i] == Statement.EXECUTE_FAILED) {
                throw new SQLException("Batch update failed, position " + i);
            }
        }
    }

    public void dispose() throws SQLException {
        statement.close();
    }
}
