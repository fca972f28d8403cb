package com.garnolor.core.persistence.logging;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.core.persistence.v2.AtaDbTable;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqc.commons.logging.appenders.Level;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.util.List;

/**
 * Database log reader. Provides log retrieval API and information about the log storage.
 *
 */
public class DatabaseLogReader {
    
    private AtaDbLayer dbLayer;

    AtaDbTable dbTable;
    
    /**
     * Constructor.
     * 
     * @param dbLayer base database layer
     * @param dbTable database log table definition  
     */
    public DatabaseLogReader(AtaDbLayer dbLayer, AtaDbTable dbTable) {
        this.dbLayer = dbLayer;
        this.dbTable = dbTable;
    }  
    
    /**
     * Retrieves the logs based on the criteria specified by the parameters.
     * 
     * @param offset offset for the returned set of logs 
     * @param limit maximum number of returned logs 
     * @param originFilter filter for returned logs by the origin
     * @param messageFilter filter for returned logs by the message  
     * @param level minimum level for the returned logs
     * @return logs meeting the given criteria
     */
    
    public List<DbLogBean> getLogs(int offset, int limit, String originFilter, String messageFilter, Level level) {
        try {
            AtaDbTransaction trans = dbLayer.createTransaction();
            try {
                DbLogDao dao = new DbLogDao(trans, trans.getTableAccessor(dbTable));
                return dao.getLogs(offset, limit, originFilter, messageFilter, level);
            } finally {
                // The read changes nothing, so the transaction is rolled back, which also closes
                // its connection.
                trans.rollback();
            }
        } catch (AtaDbException e) {
            // The checked AtaDbException is wrapped as unchecked, so callers of getLogs handle no
            // checked exception.
            throw new WrappingRuntimeException(e);
        }
    }
    
    /**
     * Returns database table name which is used for store logs.
     * 
     * @return database table name which is used for store logs 
     */
    public String getTableName(){
    	// This is the name as registered with the db layer by the appender.
    	return dbTable.getFullName();
    }
    
    /**
     * Returns database JDBC connection string of data source related to database logging.
     * 
     * @return database JDBC connection string of data source related to database logging.
     */
    public String getDataSourceUrl() {
    	// dbLayer is the one built by the appender, so this is the URL of the data source that the
    	// logs are written to.
    	return dbLayer.getDataSource().getConfiguration().getUrl();
    }
}
