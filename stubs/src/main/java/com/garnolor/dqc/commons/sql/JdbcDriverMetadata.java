// Stands in for the maker's commons library, which cannot be had: facts about the connected database.
package com.garnolor.dqc.commons.sql;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * IDriverMetadata read from the JDBC DatabaseMetaData of one connection.
 */
public class JdbcDriverMetadata implements IDriverMetadata {

    private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final IConnection connection;
    private final String type;
    private final String quote;
    private final boolean upperCase;
    private final boolean lowerCase;

    public JdbcDriverMetadata(IConnection connection) throws SQLException {
        this.connection = connection;
        DatabaseMetaData meta = connection.getJdbcConnection().getMetaData();
        type = meta.getDatabaseProductName().toUpperCase();
        String q = meta.getIdentifierQuoteString();
        quote = (q == null || q.trim().isEmpty()) ? "\"" : q.trim();
        upperCase = meta.storesUpperCaseIdentifiers();
        lowerCase = meta.storesLowerCaseIdentifiers();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String quoteIdentifier(String name) {
        if (PLAIN.matcher(name).matches()) {
            return name;
        }
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /**
     * The name as the database stores it: quotes removed, a plain name folded.
     */
    public String toStoredName(String name) {
        if (name.length() > 2 * quote.length() && name.startsWith(quote) && name.endsWith(quote)) {
            return name.substring(quote.length(), name.length() - quote.length()).replace(quote + quote, quote);
        }
        if (PLAIN.matcher(name).matches()) {
            return upperCase ? name.toUpperCase() : lowerCase ? name.toLowerCase() : name;
        }
        return name;
    }

    /**
     * The stored name escaped for a DatabaseMetaData search pattern.
     */
    public String toSearchPattern(String name) throws SQLException {
        String escape = connection.getJdbcConnection().getMetaData().getSearchStringEscape();
        return toStoredName(name).replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    public String getSchema() throws SQLException {
        return connection.getJdbcConnection().getSchema();
    }

    @Override
    public boolean tableExists(String name) throws SQLException {
        return objectExists(name, "TABLE");
    }

    @Override
    public boolean objectExists(String name, String objectType) throws SQLException {
        if ("SEQUENCE".equalsIgnoreCase(objectType)) {
            PreparedStatement st = connection.prepareStatement(
                    "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = ? AND SEQUENCE_NAME = ?");
            try {
                st.setString(1, getSchema());
                st.setString(2, toStoredName(name));
                ResultSet rs = st.executeQuery();
                rs.next();
                return rs.getLong(1) > 0;
            } finally {
                st.close();
            }
        }
        ResultSet rs = connection.getJdbcConnection().getMetaData()
                .getTables(null, getSchema(), toSearchPattern(name), new String[] {objectType.toUpperCase()});
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    @Override
    public long nextId(String sequenceName) throws SQLException {
        PreparedStatement st = connection.prepareStatement("SELECT NEXT VALUE FOR " + quoteIdentifier(sequenceName));
        try {
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getLong(1);
        } finally {
            st.close();
        }
    }
}
