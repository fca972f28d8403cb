package com.garnolor.core.persistence.db.iterator;

import com.garnolor.core.persistence.IResultSetDescriptor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.db.DbTable;
import com.garnolor.core.persistence.db.DbTableAccessor;
import com.garnolor.core.persistence.db.ManagedRowWrapper;
import com.garnolor.core.persistence.db.access.ITablePersistenceStrategy;
import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.util.IteratorException;

import java.sql.SQLException;
import java.util.Map;

/**
 * Iterates rows of a result set descriptor, skipping rows the strategy rejects, and applies paging
 * in Java. The first offset accepted rows are skipped, then at most count are returned; count 0
 * means no limit.
 */
public class DbRowsIterator extends AbstractLazyIterator<ITableRow> implements ITableRowIterator
{
    protected IResultSetDescriptor rsd = null;
    private ITablePersistenceStrategy strategy;
    private DbTable table;

    /**
     * All read attributes.
     */
    private Map<String, Object> allAttributes;
    private int index = 0;
    private int count = 0;

    /**
     * If the iterator should be making further attempts to load elements.
     * <p>
     * When a load failure occurs this value will be set to {@code false} and will prevent further iteration
     * over the result set as its state cannot be guaranteed.
     * </p>
     */
    private boolean valid = true;

    protected ITableRow nextRow = null;
    private DbTableAccessor.RowCache cache;

    public DbRowsIterator(DbTableAccessor accessor, IResultSetDescriptor rsd, Map<String, Object> allAttributes)
            throws PersistenceLayerException
    {
        this(accessor, rsd, allAttributes, 0, 0);
    }

    public DbRowsIterator(DbTableAccessor accessor, IResultSetDescriptor rsd, Map<String, Object> allAttributes, int offset, int count)
            throws IteratorException
    {
        this.rsd = rsd;
        this.table = accessor.getTable();
        this.cache = accessor.getRowCache();
        this.strategy = this.table.getTablePersistenceStrategy();
        this.allAttributes = allAttributes;
        // index starts negative so that it reaches 1 on the first row to return. For offset 2 and
        // count 3, index runs -1 and 0 (both skipped), then 1, 2 and 3 (returned); at 4 the next
        // call returns null.
        this.index = -offset;
        this.count = count;
    }

    /**
     * Protected hook so subclasses can change how a row is extracted.
     */
    protected Map<String, Object> doExtractRow(boolean[] fReadConversion)
            throws SQLException, PersistenceLayerException
    {
        return this.strategy.extractRow(rsd, fReadConversion);
    }

    /**
     * Reads rows from the database until one passes the strategy's validation.
     * 
     * @return next accepted row, or null when the result set is exhausted
     * @throws SQLException
     * @throws PersistenceLayerException
     */
    private ITableRow readNextDbRow()
            throws SQLException,
            PersistenceLayerException
    {

        while (rsd.next()) {
            // A one-element array serves as an out parameter: the strategy records whether a read
            // conversion happened, and the wrapper receives that flag.
            boolean[] fReadConversion = new boolean[1];
            Map<String, Object> row = doExtractRow(fReadConversion);
            // Rejected rows never reach the offset or count accounting.
            if (strategy.validateFindResultEntry(row, allAttributes))
            {
                return new ManagedRowWrapper(table, row, cache, ManagedRowWrapper.EXISTING_ROW, fReadConversion[0]);
            }
        }

        return null;
    }

    @Override
    protected ITableRow loadNextElement() {
        ITableRow row = null;

        do {
            // it is not possible to load further elements as this iterator was previously suspended by an exception
            // as its state could not be guaranteed
            if (!valid) {
                throw new IteratorException("Iterator is no more valid", null);
            }

            try {
                row = readNextDbRow();
                if (row == null) {
                    return null;
                }
            } catch (SQLException e) {
                // states that loading further elements is prohibited - any operation on ResultSet
                // threw an exception so there is no way the iterator can be in a consistent state
                valid = false;
                throw new IteratorException("Iterator exception", e);
            } catch (PersistenceLayerException e) {
                // states that loading further elements is prohibited - any operation on ResultSet
                // threw an exception so there is no way the iterator can be in a consistent state
                valid = false;
                throw new IteratorException("Iterator exception", e);
            }

            index++;
            // The limit is checked only after a row is read, so one extra row is consumed from the
            // result set. Later calls keep reading and still return null.
            if ((count > 0) && (index > count)) {
                return null;
            }
        } while (index <= 0);

        return row;
    }

    @Override
    public void close()
            throws PersistenceLayerException
    {
        // Closing does not clear the valid flag.
        if (this.rsd != null) {
            this.rsd.close();
        }
    }

}
