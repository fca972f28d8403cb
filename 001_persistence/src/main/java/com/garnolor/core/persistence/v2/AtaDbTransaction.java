package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.sql.IConnection;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AtaDbTransaction  {
	
	private final AtaDbLayer dbLayer;
	
	private final IConnection connection;
	
	private final int batchSize;

    /**
     * Set after commit or rollback, even a failed one, so the instance cannot be used again.
     */
    private boolean finished=false;
    
	private final Map<AtaDbTable, AtaDbTableAccessor> accessors=new HashMap<AtaDbTable, AtaDbTableAccessor>();
	
	/**
	 * Creates instance.
	 * Never call this as you should use {@link AtaDbLayer#createTransaction()}.
	 * @param dbLayer creator of this instance
	 * @param connection Transactional connection. Must not be closed.
	 * @param batchSize How many queries are buffered before they are flushed to the DB.
	 */
    public AtaDbTransaction(AtaDbLayer dbLayer, IConnection connection, int batchSize) {
    	this.dbLayer=dbLayer;
    	this.connection=connection;
    	this.batchSize=batchSize;
    }

    /**
     * Commits the transaction. You should not reuse this instance for another transaction.
     *
     * @throws AtaDbException the exception
     */
    public void commit() throws AtaDbException {
        if(finished){
            throw new AtaDbException("Commit: already committed / rolled back");
        }
        
        // Only accessors of tables still registered at the layer are flushed, in registration
        // order.
        for(AtaDbTable table:dbLayer.getRegisteredTables()){
        	final AtaDbTableAccessor acc=accessors.get(table);
        	if(acc!=null){
        		acc.flushChanges();
        	}
        }
        
        try{
        	connection.commitTransaction();
        }catch (SQLException e){
        	throw new AtaDbException(e);
		}finally{
            // Accessors and the connection are released whether or not the commit succeeds.
            disposeAccessors();
        	connection.safeClose();
        	finished=true;
        }
    }

    /**
     * Rollbacks the transaction.
     *
     * @throws AtaDbException the exception
     */
    public void rollback() throws AtaDbException {
        // Unlike commit, a second call only prints a warning, so rollback can run in a finally
        // block after commit.
        if(finished) {
            System.err.println("Rollback: already committed / rolled back");
            return;
        }

    	try{
        	connection.rollbackTransaction();
        }catch (SQLException e){
        	throw new AtaDbException(e);
		}finally{
            disposeAccessors();
        	connection.safeClose();
        	finished=true;
        }
    }

    private void disposeAccessors() {
        for(AtaDbTableAccessor acc:accessors.values()) {
            // Failures are ignored so every accessor is disposed and the connection is still
            // closed.
            try{
                acc.dispose();
            }catch (Throwable ignored){}
        }
    }

    /**
     * One accessor per table per transaction. Repeated calls return the cached one, so its pending
     * batch is shared.
     */
    public synchronized AtaDbTableAccessor getTableAccessor(AtaDbTable table) throws AtaDbException{
    	try{
        	AtaDbTableAccessor acc=accessors.get(table);
        	if(acc!=null){
            	return acc;
            }
        	acc=new AtaDbTableAccessor(this, table, batchSize);
        	accessors.put(table, acc);
        	return acc;
        }catch (SQLException e){
        	throw new AtaDbException(e);
		}
    }

	/**
	 * Retrieve next ID.
	 * @return next ID
	 * @throws AtaDbException
	 */
	public long nextId() throws AtaDbException{
		try {
			// The next value is fetched through this transaction's connection.
			return dbLayer.getDbIdService().nextVal(connection);
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}
	}

    /**
	 * Gets the connection.
	 *
	 * @return the transactional connection
	 */
    public IConnection getConnection() {
    	return connection;
    }
}
