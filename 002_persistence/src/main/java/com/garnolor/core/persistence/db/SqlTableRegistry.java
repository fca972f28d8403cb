/*
 * Keeps the accessors opened within one transaction, one per DbTable, and applies commit, rollback
 * or dispose to each of them in turn.
 */
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.PersistenceLayerException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of table descriptors and their accessors for a given transaction
 */
public class SqlTableRegistry {

    /**
     * Keyed by table, so registering the same table again replaces its accessor.
     */
    private Map<DbTable, DbTableAccessor> tables;

    public SqlTableRegistry() {
        tables = new HashMap<DbTable, DbTableAccessor>();
    }

    public void registerTable(DbTable table, DbTableAccessor accessor) {
        tables.put(table, accessor);
    }

    public void dispose() throws SQLException {
        for (DbTableAccessor acc: tables.values()) {
            acc.dispose();
        }
    }

    public void initialize() {
    }

    public DbTableAccessor getTableAccessor(IPersistedTable table) {
        // Takes the wider IPersistedTable type; a table that is not a registered DbTable finds no
        // entry and yields null.
        return tables.get(table);
    }

    public void commit() throws SQLException, PersistenceLayerException {
        // Stops at the first accessor that fails, printing its prefixed table name before
        // rethrowing, so accessors later in map order are not committed.
        for (DbTableAccessor accessor: tables.values()) {
            try {
                accessor.commit();
            } catch (SQLException e) {
                System.out.println("SQL Error commiting changes in table: " + accessor.getTable().getPrefixedTableName());
                throw e;
            }
        }
    }

    public void rollback() {
        for (DbTableAccessor accessor: tables.values()) {
            accessor.rollback();
        }
    }
}
