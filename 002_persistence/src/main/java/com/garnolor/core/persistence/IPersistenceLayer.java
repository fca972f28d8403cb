package com.garnolor.core.persistence;

import com.garnolor.core.sql.database.TableIndex;

import java.util.List;

/**
 * Common interface for all persistence layers.
 *
 */
public interface IPersistenceLayer {

	/**
	 * Registers a persisted table, using specified columns and indexes.
	 * Autoloading mechanisms must be initialized after all tables are registered.
	 * @param tableName logical table name (i.e. same name should be used for different projects)
	 * @param columns list of columns to register
	 * @param indexes list of indexes to register
	 * @param process false to validate the definition and print the script only, changing nothing
	 * @return
	 * @throws PersistenceLayerException
	 */
	public IPersistedTable registerTable(String tableName,
	                                     List<PersistenceColumnInfo> columns, List<TableIndex> indexes,
	                                     String primaryKeyColumnName,
	                                     PersistenceProcessingMode mode, boolean process)
			throws PersistenceLayerException;

	/**
	 * Creates new transaction.
	 *
	 * @return
	 */
	public IPersistenceTransaction createTransaction() throws PersistenceLayerException;

	/**
	 * Initializes persistence layer, creating default tables.
	 */
	public void init();

	/**
	 * ensures that all registered tables are loaded
	 */
	public void ensureTablesLoaded();

	/**
	 * Disposes the persistence layer
	 */
	public void dispose();

	/**
	 * Returns persistent dictionary instance
	 *
	 * @return
	 */
	public IPersistentDictionary getDictionary();


	/**
	 * Returns a new long id without needing a transaction. Unlike IPersistenceTransaction.nextId
	 * it declares no PersistenceLayerException, so any failure reaches callers as an unchecked
	 * exception.
	 */
	public long nextId();
}
