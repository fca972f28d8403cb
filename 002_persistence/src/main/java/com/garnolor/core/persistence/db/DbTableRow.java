/*
 * Holds one row's column values, keyed by the parent table's columns and filled once at
 * construction. Reads and writes of a column the table lacks throw, and the primary key column can
 * never be set after construction. The read-conversion flag only records that values were
 * converted on read; nothing here converts them.
 */
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;

import java.util.Map;

/**
 * Implementation of ITableRow.
 */
public class DbTableRow implements ITableRow
{

    private Map<String, Object> values;
    protected DbTable parent;
    private boolean readConversionFlag = false; // set when the values were already converted on read

    public DbTableRow(DbTable parent, Map<String, Object> values)
    {
        this.parent = parent;
        initializeValues(values);
    }

    public void setReadConversionFlag() {
        readConversionFlag = true;
    }

    private void initializeValues(Map<String, Object> init)
    {
        values = new CaseInsensitiveKeyMap();
        // Only columns the table defines are copied: extra keys in init are dropped, and a column
        // missing from init is stored as null. A null init leaves the map empty.
        for (PersistenceColumnInfo info : parent.getColumnInfos()) {
            String key = info.getName();
            if (init != null) {
                Object value = init.get(key);
                values.put(key, value);
            }
        }
    }

    public void delete()
    {
        // no state to change here
    }

    private void assertKeyCorrect(String attr)
    {
        if (!parent.hasColumn(attr)) {
            throw new IllegalArgumentException("Attribute '" + attr + "' is not defined in the table");
        }
    }

    public Object getValue(String attr)
    {
        // An unknown column throws instead of returning null, so a mistyped name is not read as an
        // empty value.
        assertKeyCorrect(attr);
        return values.get(attr);
    }

    public void setValue(String attr, Object value)
    {
        assertKeyCorrect(attr);
        // ManagedRowWrapper takes the key once at construction and its caches index rows by it, so
        // a changed key would make them disagree.
        if (parent.getPkColumnName().equalsIgnoreCase(attr)) {
            throw new IllegalStateException("Tried to change the value of primary key "
                    + parent.getPkColumnName() + " in table " + parent.getCleanTableName());
        }
        values.put(attr, value);
    }


    public DbTable getTable()
    {
        return parent;
    }

    @Override
    public boolean hasReadConversionFlag() {
        return readConversionFlag;
    }
}
