package com.garnolor.core.persistence.db.iterator;

import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.db.DbTable;
import com.garnolor.core.persistence.db.ManagedRowWrapper;
import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.util.IteratorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Join iterator between result set from database and a pre-fetched set of rows that are part of the result set.
 * <p>
 * Join is provided by exclusion of rows from the database result set that are already present in the pre-fetched
 * set of rows. Order of elements is maintained - result contains pre-fetched set of rows followed by row from
 * database result set.
 * </p>
 * <p>
 * Pre-fetched set of rows must be already part of the database result set. Only elements whose primary keys
 * match is removed from database result set.
 * </p>
 */
public class JoinRowsIterator extends AbstractLazyIterator<ITableRow> implements ITableRowIterator
{
    /**
     * Underlying database iterator
     */
    private ITableRowIterator dbRowsIterator;

    /**
     * Cached set of rows to be included in iteration.
     */
    private List<ManagedRowWrapper> cached = new ArrayList<ManagedRowWrapper>();

    /**
     * Number of cached rows.
     */
    private int cachedSize = 0;

    /**
     * Table owning the rows.
     */
    private DbTable table;

    /**
     * Index to {@code cached} iterator containing index of element to be returned on next {@link #loadNextElement()} request.
     */
    private int index = 0;

    /**
     * Creates new join iterator over database iterator and numbers of cached rows.
     * 
     * @param table - table that owns the rows
     * @param dbIterator - iterator over the database rows
     * @param cached - cached rows to be included in the iteration regardless of the database iterator
     */
    public JoinRowsIterator(DbTable table, ITableRowIterator dbIterator, List<ManagedRowWrapper> cached)
    {
        super();
        this.table = table;
        this.dbRowsIterator = dbIterator;
        // A null list leaves the empty default. The given list is kept, not copied. Its size is
        // fixed here, so rows added later are never returned but still exclude matching database
        // rows.
        if (cached != null)
        {
            this.cached = cached;
            this.cachedSize = cached.size();
        }
    }

    @Override
    public void close()
            throws PersistenceLayerException
    {
        // Only the database iterator holds resources; the cached rows are left untouched.
        dbRowsIterator.close();
    }

    /**
     * Gets index of the next cached row to be returned.
     * <p>
     * Index counts only cached rows; it stays at the cached row count once the cached rows are exhausted.
     * </p>
     * 
     * @return index of the next cached row in {@code 0 .. cached row count} range
     */
    public int getCurrentIndex()
    {
        return index;
    }

    /**
     * Returns true if provided row does match any PK value from the cached rows set.
     * 
     * @param row - row to match the PK value
     * @return if provided row does match any PK value from the cached rows set
     */
    private boolean containsDbPkRow(ITableRow row)
    {
        // Linear scan: each database row costs one comparison per cached row. A cached row whose
        // PK value is null makes equals throw NullPointerException.
        Object pkValue = row.getValue(table.getPkColumnName());
        for (ManagedRowWrapper r : cached)
        {
            if (r.getPkValue().equals(pkValue))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads next row from the database iterator that is not present in the cached rows.
     * 
     * @return next row from database iterator not present in cached rows, null if underlying database iterator
     *         has no more elements
     */
    private ITableRow loadNextDBElement()
    {
        for (;;)
        {
            // Rows skipped as duplicates are consumed from the underlying iterator and cannot be
            // recovered.
            if (!dbRowsIterator.hasNext())
            {
                return null;
            }

            ITableRow row = dbRowsIterator.next();
            // A null row from the database iterator ends the join, even if more rows would follow.
            if (row == null)
            {
                return null;
            }
            else if (!containsDbPkRow(row))
            {
                return row;
            }
        }
    }

    @Override
    protected ITableRow loadNextElement()
            throws IteratorException
    {
        // first load cached elements
        if (index < cachedSize)
        {
            ITableRow row = cached.get(index);
            index++;
            return row;
        }
        else
        {
            // load element from database iterator
            return loadNextDBElement();
        }
    }
}
