/*
 * Lazily walks a delegate row iterator and hands each row to the accessor's resolveRow, so callers
 * receive whatever the accessor resolves rather than the raw row. Both close and dispose close the
 * delegate; only dispose swallows persistence errors.
 */
package com.garnolor.core.persistence.db.iterator;

import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.db.DbTableAccessor;
import com.garnolor.core.persistence.db.ManagedRowWrapper;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;

public class CachesAwareRowsIterator extends AbstractLazyIterator<ITableRow> implements ITableRowIterator, IDisposableIterable<ITableRow> {

    private final ITableRowIterator delegate;
    private final DbTableAccessor accessor;

    public CachesAwareRowsIterator(DbTableAccessor accessor, ITableRowIterator delegate) {
        if (accessor == null) {
            throw new IllegalStateException("null accessor");
        }
        if (delegate == null) {
            throw new IllegalStateException("null source iterator");
        }

        this.delegate = delegate;
        this.accessor = accessor;
    }

    @Override
    protected ManagedRowWrapper loadNextElement() {
        if (delegate.hasNext()) {
            ManagedRowWrapper row = (ManagedRowWrapper) delegate.next();
            return accessor.resolveRow(row);
        }

        return null;
    }

    @Override
    public void close() throws PersistenceLayerException {
        delegate.close();
    }

    /**
     * Only PersistenceLayerException from closing is swallowed; any other exception still
     * propagates.
     */
    public void dispose() throws Exception {
        try {
            delegate.close();
        } catch (PersistenceLayerException e) {
            // ignored on dispose
        }
    }
}
