/*
 * Reports the outcome of a command sequence: no exception means success, otherwise the exception
 * and the position of the failing command.
 */
package com.garnolor.core.sql.database;

import java.sql.SQLException;

public class CommandSequenceResult {
    private SQLException exception;
    private int exceptionIndex;

    public CommandSequenceResult(SQLException e, int index) {
        exception = e;
        exceptionIndex = index;
    }

    public CommandSequenceResult() {
    }

    public boolean isOk() {
        return exception == null;
    }

    public SQLException getException() {
        return exception;
    }

    /**
     * Stays 0 on success, so check isOk first.
     */
    public int getExceptionIndex() {
        return exceptionIndex;
    }

}
