package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.ITableRow;
import com.garnolor.dqc.commons.util.AssertUtil;

import java.util.Map;

/**
 * Wrapper over DbTableRow that notifies accessor about modifications or changes to data.
 * This way, row can be properly cached and synchronized to the underlying DB.
 */
public class ManagedRowWrapper implements ITableRow
{

    /**
     * The state constants are plain ints, compared with ==. Rows are created with a state and
     * become EXISTING_ROW after insert.
     */
    public static int NEW_ROW = 0;
    public static int EXISTING_ROW = 1;
    private boolean modified = false;
    private DbTableAccessor.RowCache cache;
    private int state = NEW_ROW;
    private boolean deleted = false;
    private Object pkValue;

    private DbTableRow delegate;

    public ManagedRowWrapper(DbTable parent, Map<String, Object> initialValues, DbTableAccessor.RowCache cache, int state, boolean readConversionFlag)
    {
        delegate = new DbTableRow(parent, initialValues);
        // The key is read once and never refreshed. This holds because DbTableRow refuses to
        // change the primary key column.
        pkValue = initialValues.get(parent.getPkColumnName());
        // A null key is rejected because the caches are keyed by it.
        AssertUtil.assertNotNull(pkValue, "null key");
        if (readConversionFlag)
            delegate.setReadConversionFlag();
        this.cache = cache;
        this.modified = false;
        this.state = state;
    }

    @Override
    public boolean hasReadConversionFlag() {
        return delegate.hasReadConversionFlag();
    }

    public void setValue(String attr, Object value)
    {
        // A deleted row cannot be changed.
        if (deleted) throw new IllegalStateException("attempt to set value to the already deleted row");
        modified = true;
        delegate.setValue(attr, value);
        // Registering with the cache makes the next full flush write this row. The call does
        // nothing if the row is already cached.
        cache.addRow(this);
    }

    public void delete()
    {
        // Deleting twice throws.
        if (deleted) throw new IllegalStateException("attempt to delete already deleted row");
        modified = true;
        deleted = true;
        delegate.delete();
        // always notify the cache as the row is already deleted. So when we flush deletes, we can properly remove the deleted rows from the cache.
        cache.addRow(this);
    }

    boolean isModified()
    {
        return modified;
    }

    public Object getPkValue()
    {
        return pkValue;
    }

    public int getState()
    {
        return state;
    }

    void changeStateToExisting()
    {
        state = EXISTING_ROW;
    }

    public Object getValue(String attr)
    {
        return delegate.getValue(attr);
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public DbTable getTable() {
        return delegate.getTable();
    }


}
