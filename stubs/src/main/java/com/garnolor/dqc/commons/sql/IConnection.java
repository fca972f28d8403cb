// Stands in for the maker's commons library, which cannot be had: a database connection.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A JDBC connection with transaction helpers. Closing commits what is still pending.
 */
public interface IConnection {

    PreparedStatement prepareStatement(String sql) throws SQLException;

    int executeUpdate(String sql) throws SQLException;

    IDriverMetadata getDriverMetadata() throws SQLException;

    void commitTransaction() throws SQLException;

    void rollbackTransaction() throws SQLException;

    void close() throws SQLException;

    /**
     * Like close, but swallows any SQLException.
     */
    void safeClose();

    Connection getJdbcConnection();
}
