// Stands in for the maker's commons library, which cannot be had: table DDL over one connection.
package com.garnolor.dqc.io.jdbc;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates, synchronizes and drops tables from Table definitions. Work happens on one connection
 * taken from the data source in open() and given back in close().
 */
public class Connector {

    /** The length of a String column defined without a size. */
    public static final int DEFAULT_VARCHAR_SIZE = 255;

    private final IDataSource dataSource;
    private IConnection connection;

    private Connector(IDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static Connector getConnector(IDataSource dataSource) {
        return new Connector(dataSource);
    }

    /**
     * Takes a connection from the data source: a transactional one (auto-commit off) or not.
     */
    public void open(boolean transactional) throws SQLException {
        if (connection != null) {
            throw new IllegalStateException("Connector is already open");
        }
        connection = transactional ? dataSource.getTransactionalConnection() : dataSource.getNonTransactionalConnection();
    }

    /**
     * Closes the connection, committing what is still pending.
     */
    public void close() throws SQLException {
        if (connection != null) {
            IConnection c = connection;
            connection = null;
            c.close();
        }
    }

    public boolean tableExists(String name) throws SQLException {
        return meta().tableExists(name);
    }

    /**
     * Creates the table with its columns and primary key, then one index per Index of the
     * definition, named after the table with a counter (NAME_IDX1, NAME_IDX2, ...).
     */
    public void createTable(Table table) throws SQLException {
        IDriverMetadata meta = meta();
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(meta.quoteIdentifier(table.getName())).append(" (");
        String sep = "";
        for (Table.Column c : table.getColumns()) {
            sql.append(sep).append(meta.quoteIdentifier(c.getName())).append(' ').append(sqlType(c));
            sep = ", ";
        }
        Table.Column[] pk = table.getPkColumns();
        if (pk.length > 0) {
            List<String> names = new ArrayList<String>();
            for (Table.Column c : pk) {
                names.add(c.getName());
            }
            sql.append(", PRIMARY KEY (").append(columnList(names)).append(')');
        }
        sql.append(')');
        connection.executeUpdate(sql.toString());

        int counter = 0;
        for (Table.Index index : table.getIndexes()) {
            counter++;
            connection.executeUpdate("CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX "
                    + meta.quoteIdentifier(table.getName() + "_IDX" + counter) + " ON "
                    + meta.quoteIdentifier(table.getName()) + " (" + columnList(index.getComponents()) + ")");
        }
    }

    /**
     * Adds the definition's columns the table lacks and, unless addOnly, drops the table's columns
     * the definition lacks. Column names compare ignoring case. Each change is reported to the
     * logger (when not null). Types of existing columns, the key and the indexes are left alone.
     */
    public void synchronizeTable(Table table, boolean addOnly, ILogger logger) throws SQLException {
        IDriverMetadata meta = meta();
        String tableName = meta.quoteIdentifier(table.getName());
        List<String> existing = new ArrayList<String>(SqlUtils.readTableColumns(table.getName(), null, connection).keySet());
        if (existing.isEmpty()) {
            throw new SQLException("Table " + table.getName() + " does not exist");
        }
        for (Table.Column c : table.getColumns()) {
            if (indexOfIgnoreCase(existing, c.getName()) < 0) {
                String type = sqlType(c);
                connection.executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + meta.quoteIdentifier(c.getName()) + " " + type);
                report(logger, "Table " + table.getName() + ": added column " + c.getName() + " " + type);
            }
        }
        if (addOnly) {
            return;
        }
        List<String> defined = new ArrayList<String>();
        for (Table.Column c : table.getColumns()) {
            defined.add(c.getName());
        }
        for (String column : existing) {
            if (indexOfIgnoreCase(defined, column) < 0) {
                // The name comes from the metadata as stored, so it is always quoted.
                connection.executeUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + quoteStored(column));
                report(logger, "Table " + table.getName() + ": dropped column " + column);
            }
        }
    }

    public void deleteTable(String name) throws SQLException {
        connection().executeUpdate("DROP TABLE " + meta().quoteIdentifier(name));
    }

    /**
     * The SQL type for the column's class; a primitive class counts as its wrapper.
     */
    private static String sqlType(Table.Column c) throws SQLException {
        Class<?> clazz = c.getClazz();
        if (clazz != null && clazz.isPrimitive()) {
            clazz = MethodType.methodType(clazz).wrap().returnType();
        }
        if (clazz == String.class) {
            return "VARCHAR(" + (c.getSize() > 0 ? c.getSize() : DEFAULT_VARCHAR_SIZE) + ")";
        } else if (clazz == Integer.class) {
            return "INTEGER";
        } else if (clazz == Long.class) {
            return "BIGINT";
        } else if (clazz == BigInteger.class) {
            return "NUMERIC(38)";
        } else if (clazz == BigDecimal.class) {
            return "NUMERIC(38,10)";
        } else if (clazz == java.util.Date.class) {
            return "TIMESTAMP";
        } else if (clazz == Boolean.class) {
            return "BOOLEAN";
        } else if (clazz == byte[].class) {
            return "BLOB";
        }
        throw new SQLException("No SQL type for class " + (clazz == null ? null : clazz.getName()) + " of column " + c.getName());
    }

    private String columnList(List<String> names) throws SQLException {
        IDriverMetadata meta = meta();
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(meta.quoteIdentifier(name));
        }
        return sb.toString();
    }

    private String quoteStored(String name) throws SQLException {
        String q = connection.getJdbcConnection().getMetaData().getIdentifierQuoteString();
        q = (q == null || q.trim().isEmpty()) ? "\"" : q.trim();
        return q + name.replace(q, q + q) + q;
    }

    private static int indexOfIgnoreCase(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static void report(ILogger logger, String message) {
        if (logger != null) {
            logger.info(message);
        }
    }

    private IConnection connection() {
        if (connection == null) {
            throw new IllegalStateException("Connector is not open");
        }
        return connection;
    }

    private IDriverMetadata meta() throws SQLException {
        return connection().getDriverMetadata();
    }
}
