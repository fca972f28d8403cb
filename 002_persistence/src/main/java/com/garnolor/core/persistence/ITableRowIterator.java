package com.garnolor.core.persistence;

import com.garnolor.dqc.commons.util.IteratorException;

import java.util.Iterator;

/**
 * Iterator object over rows which has some extra logic (e.g. close()).
 */
public interface ITableRowIterator extends Iterator<ITableRow>, Iterable<ITableRow> {

	/**
	 * Checks whether more rows are in the iterator
	 *
	 * @return
	 */
	@Override
	public boolean hasNext() throws IteratorException;

	/**
	 * Both hasNext and next may throw IteratorException; it must be unchecked to override Iterator
	 * methods. LocalAggregator rewraps its cause as PersistenceLayerException.
	 */
	@Override
	public ITableRow next() throws IteratorException;

	/**
	 * Closes the iterator
	 *
	 * @throws PersistenceLayerException
	 */
	public void close() throws PersistenceLayerException;

}
