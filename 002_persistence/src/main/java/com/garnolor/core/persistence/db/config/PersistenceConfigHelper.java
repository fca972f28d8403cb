package com.garnolor.core.persistence.db.config;

import com.garnolor.core.persistence.db.access.PersistenceType;
import com.garnolor.dqc.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersistenceConfigHelper {

    /**
     * Tells whether the {@code columnDef} specified definition applies for
     * column with {@code columnName}.
     * @param columnDef column definition to match against
     * @param columnName column name to match
     * @return {@code true} if definition applies.
     */
    public static boolean appliesForColumn(Column columnDef, String columnName) {
        // compile pattern, case insensitive
        Pattern p = Pattern.compile(StringUtil.wildcardToRegexStrict(columnDef.getName()), Pattern.CASE_INSENSITIVE);
        // matches() requires the whole column name to fit the pattern; a partial hit is not
        // enough. The pattern is compiled again on every call.
        Matcher m = p.matcher(columnName);
        return m.matches();
    }

    /**
     * Tells whether the {@code setup} specified definition applies for
     * table with {@code tableName}.
     * @param setup table definition to match against
     * @param tableName table name to match
     * @return {@code true} if definition applies.
     */
    public static boolean appliesForTable(TablePersistenceSetup setup, String tableName) {
        // compile pattern, case insensitive
        Pattern p = Pattern.compile(StringUtil.wildcardToRegexStrict(setup.getName()), Pattern.CASE_INSENSITIVE);
        // Whole-name, case-insensitive match against the setup's pattern, compiled on every call.
        Matcher m = p.matcher(tableName);
        return m.matches();
    }


    /**
     * Accepts only the exact enum names BLOB and PLAIN, case-sensitive; null or any other value
     * throws IllegalStateException.
     */
    public static PersistenceType translateStrategy(String value) {
        if (PersistenceType.BLOB.name().equals(value)) {
            return PersistenceType.BLOB;
        } else if (PersistenceType.PLAIN.name().equals(value)) {
            return PersistenceType.PLAIN;
        }
        throw new IllegalStateException("Invalid persistence strategy '" + value+"'");
    }

    /**
     * Returns the appropriate PersistenceType for a column based on list of TablePersistenceSetup definitions.
     * 
     * The strategy of the last column definition which applies to {@code columnName}
     * and has a strategy set is returned.
     * 
     * @param setups array of setup definitions to matched against
     * @param columnName
     * @return column's persistence strategy, defaulting to the last default strategy set in
     *         {@code setups}, else {@code PersistenceType.PLAIN}, if no explicit column rule is found.
     */
    public static PersistenceType findColumnPersistenceType(TablePersistenceSetup[] setups, String columnName) {
        PersistenceType defaultStrategy = PersistenceType.PLAIN;
        PersistenceType columnStrategy = null;
        // setups must be non-null. They are scanned in order and each matching column rule with a
        // strategy overwrites the previous one, so the last match wins. For example, rules "*"
        // BLOB then "ID" PLAIN give PLAIN for column id.
        for (TablePersistenceSetup setup : setups) {
            if (setup.getDefaultStrategy() != null) {
                defaultStrategy = PersistenceType.valueOf(setup.getDefaultStrategy());
            }

            Column[] columns = setup.getColumns();
            if (columns != null) {
                for (Column col : columns) {
                    if (appliesForColumn(col, columnName) && col.getStrategy() != null) {
                        // valueOf throws IllegalArgumentException for a strategy string that is
                        // not an exact enum name.
                        columnStrategy = PersistenceType.valueOf(col.getStrategy());
                    }
                }
            }
        }
        return columnStrategy != null ? columnStrategy : defaultStrategy;
    }

    /**
     * Finds all setups in given {@code setup} which are applied on
     * table with name {@code tableName}.
     * @param setup setup where to search
     * @param tableName name to match
     * @return applicable table setups.
     */
    public static TablePersistenceSetup[] findTableDefinitions(LayerPersistenceSetup setup, String tableName) {
        List<TablePersistenceSetup> defs = new ArrayList<TablePersistenceSetup>();

        // A null setup, null tables or empty tables all yield an empty array, never null.
        if (setup == null || setup.getTables() == null || setup.getTables().length == 0) {
            return new TablePersistenceSetup[0];
        }

        // Configuration order is kept, which matters to findColumnPersistenceType, where later
        // entries win.
        for (TablePersistenceSetup table : setup.getTables()) {
            if (appliesForTable(table, tableName)) {
                defs.add(table);
            }
        }
        return defs.toArray(new TablePersistenceSetup[defs.size()]);
    }

}
