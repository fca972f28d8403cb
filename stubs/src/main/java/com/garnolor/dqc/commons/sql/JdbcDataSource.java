// Stands in for the maker's commons library, which cannot be had: a data source over DriverManager.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a new JDBC connection through DriverManager for every request.
 */
public class JdbcDataSource implements IDataSource {

    private final DataSourceConfiguration configuration;

    public JdbcDataSource(String url) {
        this(url, null, null);
    }

    public JdbcDataSource(String url, String user, String password) {
        configuration = new DataSourceConfiguration(url, user, password);
    }

    @Override
    public IConnection getTransactionalConnection() throws SQLException {
        return open(false);
    }

    @Override
    public IConnection getNonTransactionalConnection() throws SQLException {
        return open(true);
    }

    private IConnection open(boolean autoCommit) throws SQLException {
        Connection c = configuration.getUser() == null
                ? DriverManager.getConnection(configuration.getUrl())
                : DriverManager.getConnection(configuration.getUrl(), configuration.getUser(), configuration.getPassword());
        c.setAutoCommit(autoCommit);
        return new JdbcConnection(c);
    }

    @Override
    public DataSourceConfiguration getConfiguration() {
        return configuration;
    }
}
