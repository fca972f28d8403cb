package com.garnolor.core.sql.database;

import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CommandSequenceResultDataSet extends CommandSequenceResult {

    private ResultSet resultSet;
    private Statement statement;

    public CommandSequenceResultDataSet(SQLException e, int index) {
        super(e, index);
    }

    /**
     * Success result holding an open result set and its statement; safeClose releases both.
     */
    public CommandSequenceResultDataSet(ResultSet rs, Statement st) {
        resultSet = rs;
        statement = st;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void safeClose() {
        // Failure results and repeated calls do nothing, because both are null then; a last command
        // that gave no result set still has its statement closed.
        if (resultSet == null && statement == null) {
            return;
        }
        SqlUtils.safeResultSetClose(resultSet);
        SqlUtils.safeStatementClose(statement);
        resultSet = null;
        statement = null;
    }

}
