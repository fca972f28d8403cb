// Stands in for the maker's commons library, which cannot be had: a source of JDBC connections.
package com.garnolor.dqc.commons.sql;

import java.sql.SQLException;

/**
 * Hands out connections to one database. A transactional connection has auto-commit off, a
 * non-transactional one has it on.
 */
public interface IDataSource {

    IConnection getTransactionalConnection() throws SQLException;

    IConnection getNonTransactionalConnection() throws SQLException;

    DataSourceConfiguration getConfiguration();
}
