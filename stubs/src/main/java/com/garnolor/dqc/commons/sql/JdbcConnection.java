// Stands in for the maker's commons library, which cannot be had: a database connection.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * IConnection over one java.sql.Connection.
 */
public class JdbcConnection implements IConnection {

    private final Connection connection;
    private IDriverMetadata driverMetadata;

    public JdbcConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        Statement st = connection.createStatement();
        try {
            return st.executeUpdate(sql);
        } finally {
            st.close();
        }
    }

    @Override
    public IDriverMetadata getDriverMetadata() throws SQLException {
        if (driverMetadata == null) {
            driverMetadata = new JdbcDriverMetadata(this);
        }
        return driverMetadata;
    }

    @Override
    public void commitTransaction() throws SQLException {
        connection.commit();
    }

    @Override
    public void rollbackTransaction() throws SQLException {
        connection.rollback();
    }

    @Override
    public void close() throws SQLException {
        if (connection.isClosed()) {
            return;
        }
        try {
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } finally {
            connection.close();
        }
    }

    @Override
    public void safeClose() {
        try {
            close();
        } catch (SQLException e) {
            // ignored
        }
    }

    @Override
    public Connection getJdbcConnection() {
        return connection;
    }
}
