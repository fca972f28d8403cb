// Stands in for the maker's commons library, which cannot be had: JDBC helpers.
package com.garnolor.dqc.commons.util.sql;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.JdbcDriverMetadata;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Null-safe closing, readable messages and table metadata lookups.
 */
public class SqlUtils {

    public static void safeStatementClose(Statement st) {
        if (st == null) {
            return;
        }
        try {
            st.close();
        } catch (SQLException e) {
            // ignored
        }
    }

    public static void safeResultSetClose(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException e) {
            // ignored
        }
    }

    public static void safeConnectionClose(IConnection c) {
        if (c != null) {
            c.safeClose();
        }
    }

    /**
     * The message of the exception and of every exception chained after it.
     */
    public static String getReadableMessage(SQLException e) {
        StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
        for (SQLException next = e.getNextException(); next != null; next = next.getNextException()) {
            sb.append("; ").append(next.getMessage());
        }
        return sb.toString();
    }

    /**
     * Column name to type text: TYPE_NAME, then (size) or (size,digits) when digits &gt; 0, and
     * nothing after a type listed in nonParametricTypes. Columns come in table order.
     */
    public static Map<String, String> readTableColumns(String table, String[] nonParametricTypes, IConnection c) throws SQLException {
        JdbcDriverMetadata meta = (JdbcDriverMetadata) c.getDriverMetadata();
        List<String> plain = nonParametricTypes == null ? new ArrayList<String>() : Arrays.asList(nonParametricTypes);
        Map<String, String> columns = new LinkedHashMap<String, String>();
        ResultSet rs = c.getJdbcConnection().getMetaData().getColumns(null, meta.getSchema(), meta.toSearchPattern(table), null);
        try {
            while (rs.next()) {
                String type = rs.getString("TYPE_NAME");
                if (!plain.contains(type.toUpperCase())) {
                    int digits = rs.getInt("DECIMAL_DIGITS");
                    type += "(" + rs.getInt("COLUMN_SIZE") + (digits > 0 ? "," + digits : "") + ")";
                }
                columns.put(rs.getString("COLUMN_NAME"), type);
            }
        } finally {
            rs.close();
        }
        return columns;
    }

    /**
     * Index name to its column names in index order.
     */
    public static Map<String, List<String>> readTableIndexes(String table, IConnection c) throws SQLException {
        JdbcDriverMetadata meta = (JdbcDriverMetadata) c.getDriverMetadata();
        Map<String, List<String>> indexes = new LinkedHashMap<String, List<String>>();
        DatabaseMetaData dbMeta = c.getJdbcConnection().getMetaData();
        ResultSet rs = dbMeta.getIndexInfo(null, meta.getSchema(), meta.toStoredName(table), false, false);
        try {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                if (name != null) {
                    indexes.computeIfAbsent(name, k -> new ArrayList<String>()).add(rs.getString("COLUMN_NAME"));
                }
            }
        } finally {
            rs.close();
        }
        return indexes;
    }

    /**
     * The same day at midnight.
     */
    public static java.sql.Date correctReadDateToDay(java.sql.Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new java.sql.Date(cal.getTimeInMillis());
    }
}
