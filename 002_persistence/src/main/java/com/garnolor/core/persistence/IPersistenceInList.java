/*
 * Contract for an in-list that ITableAccessor.createInList builds for one column under a filter.
 * Values go in through addRequest. getMatched yields rows paired with a long index in
 * RowInListEntry, getUnmatched yields bare rows, and dispose releases the list.
 */
package com.garnolor.core.persistence;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;

/**
 * Runtime project specific in list implementation
 */
public interface IPersistenceInList {

	public void addRequest(Object values) throws PersistenceLayerException;
	
	public IDisposableIterable<RowInListEntry> getMatched() throws PersistenceLayerException;
	public IDisposableIterable<ITableRow> getUnmatched() throws PersistenceLayerException;
	
	public void dispose() throws PersistenceLayerException;

	/**
	 * Represents a row inserted into an in-list 
	 */
	public class RowInListEntry {

		private long index;
		private ITableRow row;

		public RowInListEntry(long index, ITableRow row) {
			this.index = index;
			this.row = row;
		}

		public long getIndex() {
			return index;
		}

		public ITableRow getRow() {
			return row;
		}
	}
	
}
