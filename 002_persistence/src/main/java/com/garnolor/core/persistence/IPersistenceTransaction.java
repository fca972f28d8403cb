package com.garnolor.core.persistence;

/**
 * Interface of the persistence layer transaction.
 * It is used to maintain modifications consistency. Not every implementation offers rollback functionality.
 *
 */
public interface IPersistenceTransaction {

	/**
	 * This will either finish and save all changes or throw an exception, needing to rollback.
	 */
	public void commit() throws PersistenceLayerException;

	/**
	 * Per the class note, not every implementation offers rollback, so callers cannot rely on this
	 * undoing changes.
	 */
	public void rollback() throws PersistenceLayerException;

	/**
	 * Returns new instance of table accessing object.
	 * Note that is tries to maintain transactional consistency during its operations.
	 * @return tableAccessor of the given table
	 */
	public ITableAccessor getTableAccessor(IPersistedTable table) throws PersistenceLayerException;

	/**
	 * Transaction-level id source; unlike the layer-level nextId it may throw
	 * PersistenceLayerException.
	 */
	public long nextId() throws PersistenceLayerException;

}
