// Stands in for the maker's commons library, which cannot be had: facts about the connected database.
package com.garnolor.dqc.commons.sql;

import java.sql.SQLException;

/**
 * Identifier quoting and object lookups. A lookup takes a quoted or an unquoted name: a quoted or
 * non-plain one matches exactly, a plain one is folded the way the database folds unquoted names.
 */
public interface IDriverMetadata {

    /**
     * The database product name upper-cased, e.g. "H2" or "POSTGRESQL".
     */
    String getType();

    /**
     * A plain identifier ([A-Za-z_][A-Za-z0-9_]*) is returned as it is; any other is quoted.
     */
    String quoteIdentifier(String name);

    boolean tableExists(String name) throws SQLException;

    /**
     * @param type "SEQUENCE", or a table type of DatabaseMetaData.getTables
     */
    boolean objectExists(String name, String type) throws SQLException;

    long nextId(String sequenceName) throws SQLException;
}
