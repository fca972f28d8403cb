/*
 * Maps names to numeric ids stored in a dictionary table named from the prefix, and caches both
 * directions in memory. The constructor loads every stored pair. A new name gets an id from the
 * layer's nextId, is inserted through a separately created connection, and is then cached. Cache
 * keys are upper-cased names, so lookups ignore case.
 */
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistentDictionary;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DbDictionary implements IPersistentDictionary {

    /** the layer */
    private final SqlPersistenceLayer sqlPersistenceLayer;

    /** dictionary table name */
    private final String tableName;
    /**
     * Keys are upper-cased names; knownNames holds the reverse mapping and both maps are updated
     * together.
     */
    private Map<String, Long> knownValues = new HashMap<String, Long>();
    private Map<Long, String> knownNames = new HashMap<Long, String>();


    public DbDictionary(IConnection conn, String prefix, SqlPersistenceLayer sqlPersistenceLayer) {
        this.sqlPersistenceLayer = sqlPersistenceLayer;
        tableName = prefix+"dictionary";
        // Any SQLException while reading, not only a missing table, is treated as the table being
        // absent and leads to a create attempt; a failed create then becomes
        // IllegalStateException.
        try {
            loadValues(conn);
        } catch (SQLException e) {
            // creates the dictionary table
            createTable(conn);
        }
    }


    private void createTable(IConnection conn) {
        try {
            conn.executeUpdate("create table " + tableName + "(name varchar(100), val integer)");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create dictionary table: " + e, e);
        }
    }


    private void loadValues(IConnection conn) throws SQLException {
        PreparedStatement st = conn.prepareStatement("select name, val from " + tableName);
        try {
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String name = rs.getString(1);
                long val = rs.getLong(2);
                // Stored rows "Abc" and "ABC" share one key, so the row read later overwrites the
                // earlier one.
                knownValues.put(name.toUpperCase(), val);
                knownNames.put(val, name.toUpperCase());
            }
            rs.close();
        }finally {
            st.close();
        }
    }

    @Override
    public long getValueFor(String name) {
        Long knownId = knownValues.get(name.toUpperCase());
        if (knownId != null)
            return knownId;
        // The maps are updated after the insert. If the insert fails, the wrapping exception is
        // thrown and this instance keeps no mapping.
        long val = sqlPersistenceLayer.nextId();
        try {
            // The name is written in its original case; only the cache holds the upper-cased form,
            // and loadValues upper-cases it again on the next start.
            insertValue(name, val);
        } catch (SQLException e) {
            throw new WrappingRuntimeException("failed to insert value: " + e, e);
        }
        knownValues.put(name.toUpperCase(), val);
        knownNames.put(val, name.toUpperCase());
        return val;
    }

    @Override
    public String getNameFor(Long id) {
        // Returns null for an id this instance never loaded or assigned.
        return knownNames.get(id);
    }

    private void insertValue(String name, long val) throws SQLException {
        IConnection conn = sqlPersistenceLayer.createConnection();
        try {
            PreparedStatement st = conn.prepareStatement("insert into " + tableName + " (name, val) values (?,?)");
            try {
                st.setString(1, name);
                st.setLong(2, val);
                st.executeUpdate();
            } finally {
                st.close();
            }
        } finally {
            SqlUtils.safeConnectionClose(conn);
        }
    }

}
