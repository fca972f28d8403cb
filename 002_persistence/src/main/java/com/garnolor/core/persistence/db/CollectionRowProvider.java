/*
 * Exposes a collection's rows through the table-row iterator interface and counts how many rows
 * have been handed out. close and checkException do nothing and removal is refused. iterator()
 * returns this same object, so a second for-each loop resumes where the first stopped instead of
 * restarting.
 */
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Table row iterator based on collection.
 */
public class CollectionRowProvider implements ITableRowIterator {

    private final Iterator<? extends ITableRow> iterator;
    /**
     * Number of rows returned by next so far: 0 before the first call, 1 after it.
     */
    private int index = 0;

    /**
     * Creates the row iterator backed by given collection.
     *
     * @param rows
     */
    public CollectionRowProvider(Collection<? extends ITableRow> rows) {
        iterator = rows.iterator();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garnolor.core.persistence.ITableRowIterator#close()
     */
    @Override
    public void close() throws PersistenceLayerException {
    }

    public int getCurrentIndex() {
        return index;
    }

    public void checkException() throws PersistenceLayerException {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Iterator#next()
     */
    @Override
    public ITableRow next() {
        ITableRow row = iterator.next();
        // Incremented only after the underlying next succeeds, so calling next on an exhausted
        // iterator leaves the count unchanged.
        index++;
        return row;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<ITableRow> iterator() {
        return this;
    }
}
