package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a persistent data store and allows you to create transactions.
 */
public class AtaDbLayer {

	/**
	 * Table synchronization messages from makeTable are written to standard output through this
	 * logger.
	 */
	private final ILogger logger=new StdOutLogger();
	
	protected final IDataSource dataSource;

	protected final String prefix;

	protected final int batchSize;
	
	protected final AtaDbIdService dbIdService;

	/**
	 * Keyed by the prefixed table name. Insertion order is kept, and commit flushes accessors in
	 * this order.
	 */
	private final Map<String, AtaDbTable> tables=new LinkedHashMap<String, AtaDbTable>();

	/**
	 * Create new instance.
	 * @param datasource -- data source of the datastore
	 * @param prefix -- prefix for table names in the datastore
	 * @param batchSize -- when to flush JDBC batch, e.g. how many rows are stored if you call enlist
	 * @throws AtaDbException
	 */
	public AtaDbLayer(IDataSource datasource, String prefix, int batchSize) throws AtaDbException {
		if (datasource == null) {
			throw new AtaDbException("Attribute dataSource is missing");
		}
		// A null or empty prefix passes validation and is stored as an empty string.
		validatePrefix(prefix);
		this.prefix = prefix != null ? prefix : "";
		this.dataSource = datasource;
		this.batchSize = batchSize;
		IConnection connection = null;
		try {
			// This connection is only used to build the default ID service. It is closed in the
			// finally block whether or not that succeeds.
			connection = dataSource.getNonTransactionalConnection();
			// The default sequence name gets no prefix, unlike names passed to createDbIdService.
			dbIdService = new AtaDbIdService("id_seq", dataSource, connection);
		} catch (SQLException e) {
			throw new AtaDbException(e);
		} finally {
			SqlUtils.safeConnectionClose(connection);
		}
	}

	/**
	 * Creates a table inside the data store.
	 * If the table already exists, it synchronizes columns.
	 * @param table table definition.
	 * @return Returns {@link AtaDbTable} which can be later used for {@link AtaDbTableAccessor}
	 * @throws AtaDbException
	 */
	public AtaDbTable registerTable(Table table) throws AtaDbException {
		// Callers pass the unprefixed name; the prefix is added here to match the map key.
		if (tables.containsKey(this.prefix + table.getName())) {
			throw new AtaDbException(MessageFormat.format("Table {0} already exists.", table.getName()));
		}
		return makeTable(table);
	}
	
	/**
	 * unregisters table from the list of tables known by this database layer
	 * @param table
	 */
	public void unregisterTable(String table) {
		tables.remove(this.prefix + table);
	}
	
	private AtaDbTable makeTable(Table table) throws AtaDbException {
		final String tableName = table.getName();
		// Renames the caller's Table so the DDL and the AtaDbTable both use the prefixed name,
		// e.g. prefix "app_" with "users" gives "app_users"; the caller's name is given back after.
		table.setName(this.prefix + tableName);
		AtaDbTable dbTable=new AtaDbTable(this, table);
		try {
			Connector c=Connector.getConnector(dataSource);
			c.open(false);
			try {
				if(!c.tableExists(dbTable.getFullName())) {
					c.createTable(table);
				} else {
					// An existing table is synchronized to the definition instead of being created
					// again.
					c.synchronizeTable(table, false, logger);
				}
			} finally{
				c.close();
			}
		} catch (SQLException e) {
			throw new AtaDbException(e);
		} finally {
			table.setName(tableName);
		}
		// Put only once the table is created or synchronized. It replaces any earlier entry,
		// which is how alterTableColumns refreshes a registered definition.
		tables.put(this.prefix + tableName, dbTable);
		return dbTable;
	}

	/**
	 * Alters table columns - adds/removes columns. If given table is not registered
	 * at this layer, exception will be thrown.
	 * @param table something with columns to add / remove
	 * @return alter dbTable
	 * @throws AtaDbException
	 */
	public AtaDbTable alterTableColumns(Table table) throws AtaDbException {
		if (!tables.containsKey(this.prefix + table.getName())) {
			throw new AtaDbException(MessageFormat.format("Table {0} does not exists!", table.getName()));
		}
		return makeTable(table);
	}

	/**
	 * Drops table from the data store
	 * @param table
	 * @throws AtaDbException
	 */
	public void deleteTable(AtaDbTable table) throws AtaDbException {
		try{
			Connector c=Connector.getConnector(dataSource);
			c.open(false);
			try{
				c.deleteTable(table.getFullName());	
			}finally{
				c.close();
			}			
			// The full name already includes the prefix, so it matches the map key.
			tables.remove(table.getFullName());
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}
	}

	/**
	 * Live read-only view, so tables registered later also appear in it.
	 */
	public Collection<AtaDbTable> getRegisteredTables() {
		return Collections.unmodifiableCollection(tables.values());
	}
	
	/**
	 * Creates transaction for the current database layer.
	 * @return Transaction for enlisting objects to save changes or delete.
	 * Do not forget to either commit or rollback the transaction once you're finished.
	 * @throws AtaDbException
	 */
	public AtaDbTransaction createTransaction() throws AtaDbException {
		try {
			IConnection conn = dataSource.getTransactionalConnection();
			// The connection is closed here only if the transaction could not be built. Otherwise
			// the transaction owns it and closes it on commit or rollback.
			boolean ok=false;
			try {
				AtaDbTransaction tran=new AtaDbTransaction(this, conn, batchSize);
				ok=true;
				return tran;
			} finally {
				if(!ok) {
					conn.safeClose();
				}
			}
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}
	}
	
	/**
	 * Returns table prefix used at this instance
	 * @return -- table prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Retrieves ID service for this store.
	 * @return a service for working with IDs.
	 */
	public AtaDbIdService getDbIdService(){
		return dbIdService;
	}

	/**
	 * Crates new ID service with given name and multiplier
	 * @param name name
	 * @param multiplier multiplier
	 * @return ID service
	 * @throws AtaDbException
	 */
	public AtaDbIdService createDbIdService(String name, int multiplier) throws AtaDbException {
		IConnection connection = null;
		AtaDbIdService idSvc= null;
		try {
			connection = dataSource.getNonTransactionalConnection();
			// Unlike the default service, this sequence name gets the layer prefix.
			idSvc=new AtaDbIdService(prefix+name, multiplier, dataSource, connection);
		} catch (SQLException e){
			throw new AtaDbException(e);
		} finally {
			SqlUtils.safeConnectionClose(connection);
		}
		return idSvc;
	}

	private static void validatePrefix(String prefix) throws AtaDbException {
		if(prefix != null && prefix.length()>0){
			// Lowercasing first lets uppercase letters pass. Digits, underscores and other symbols
			// are rejected.
			final char c=Character.toLowerCase(prefix.charAt(0));
			if(Character.getType(c)!=Character.LOWERCASE_LETTER){
				throw new AtaDbException("Prefix must start with letter");
			}
		}
	}
	
	/**
	 * Retrieves the instance of object representing the data storage.
	 * @return the readily initialized IDataSource to work with.
	 */
	public IDataSource getDataSource(){
		return dataSource;
	}

}
