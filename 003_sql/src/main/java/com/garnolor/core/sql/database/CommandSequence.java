/*
 * Runs an ordered list of SQL commands on one connection, stopping at the first failure and
 * returning it as a result object rather than throwing. executeQuery runs all but the last as
 * updates and the last as a prepared statement whose open result set it returns, so the caller
 * must call safeClose on it.
 */
package com.garnolor.core.sql.database;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CommandSequence {
    private IConnection connection;
    private String[] commands;

    public CommandSequence() {
    }

    public CommandSequence(IConnection connection, String[] commands) {
        AssertUtil.assertNotNull(commands, "no commands specified");
        this.connection = connection;
        this.commands = commands;
    }

    public int getCommandCount() {
        return commands == null ? 0 : commands.length;
    }

    private PreparedStatement executeCommand(String command) throws SQLException {
        PreparedStatement st = null;
        try {
            st = connection.prepareStatement(command);
            st.execute();
        } catch (SQLException e) {
            SqlUtils.safeStatementClose(st);
            throw e;
        }
        return st;
    }

    public CommandSequenceResultDataSet executeQuery() {
        int cmdSize = commands.length;
        PreparedStatement st = null;
        CommandSequenceResultDataSet returnSet = null;
        for (int i = 0; i < cmdSize; i++) {
            try {
                // only the last command's result set is returned
                if (i == cmdSize - 1) {
                    st = executeCommand(commands[i]);
                    returnSet = new CommandSequenceResultDataSet(st.getResultSet(), st);
                } else {
                    connection.executeUpdate(commands[i]);
                }
            } catch (SQLException e) {
                // st is set only once the last command has run, so this closes it only when
                // reading its result set failed.
                SqlUtils.safeStatementClose(st);
                // The failing position is reported as -1 here; an empty command list skips the
                // loop and returns null.
                returnSet = new CommandSequenceResultDataSet(e, -1);
                break;
            }
        }
        return returnSet;
    }


    public CommandSequenceResult execute() {
        int i = 0;
        while (i < commands.length) {
            try {
                connection.executeUpdate(commands[i]);
            } catch (SQLException e) {
                // Earlier commands stay applied; e.g. with three commands and the second failing,
                // index 1 is reported and the third never runs.
                return new CommandSequenceResult(e, i);
            }
            i++;
        }
        return new CommandSequenceResult();
    }
}
