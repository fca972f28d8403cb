package com.garnolor.core.persistence.logging;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.core.persistence.v2.AtaDbTable;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqc.commons.logging.appenders.AbstractLogAppender;
import com.garnolor.dqc.commons.logging.appenders.IAppenderContext;
import com.garnolor.dqc.commons.logging.appenders.Level;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.ExceptionUtil;

import java.util.Date;

/**
 * Database Log Appender
 *
 */
public class DatabaseLogAppender extends AbstractLogAppender {
    
    private final AtaDbLayer dbLayer;
    
    // database table definition
    private AtaDbTable dbTable;
    
    // log origin designation in database
    private String origin;

    // reference to the service registry
    private ServiceRegistry serviceRegistry;
    
    /**
     * Constructor.
     * 
     * @param context base context
     * @param ds data source to use
     * @param tableName database log table name
     * @param origin origin designation for log
     * @param loggerName name of the logger listed in the service registry  
     * @throws AtaDbException error registering the log table
     */
    public DatabaseLogAppender(IAppenderContext context, IDataSource ds, String tableName, String origin, String loggerName) throws AtaDbException {
        // The registry may be null; the appender then logs normally, but no DatabaseLogReader is
        // published for it.
        serviceRegistry = context.getServiceRegistry();
        this.origin = origin;

        this.dbLayer = new AtaDbLayer(ds, "", 0);
        // The table is registered here, so a bad definition fails construction with AtaDbException
        // rather than failing on the first log call.
        this.dbTable = this.dbLayer.registerTable(DbLogDao.getTableDefinition(tableName));
        
        if (serviceRegistry != null) {
            // The reader shares this appender's dbLayer and dbTable, so it reads the same table.
            // It is registered under loggerName.
            serviceRegistry.registerService(DatabaseLogReader.class, new DatabaseLogReader(dbLayer, dbTable), loggerName);
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public void log(Level level, String[] trace, String message, Throwable t) {
        AtaDbTransaction trans = null;
        // Set only after the insert returns. The finally block commits when it is true and rolls
        // back otherwise.
        boolean success = false;
        // log never throws. Any failure while building the bean, opening the transaction or
        // inserting, including a null level, is printed to System.err and dropped.
        try {
            String stacktrace = (t != null) ? ExceptionUtil.collectStackTrace(t) : null;
            // The id must be null: AtaDbDao.insert rejects a non-null first column and fills it
            // from transaction.nextId().
            DbLogBean logBean = new DbLogBean(null, origin, new Date(), level.toString(), message, stacktrace);
            
            trans = dbLayer.createTransaction();
            DbLogDao dao = new DbLogDao(trans, trans.getTableAccessor(this.dbTable));
            dao.insert(logBean);
            success = true;
        } catch (Exception e) {
            System.err.println("Cannot log to database:" + e.getMessage());
        } finally {
            // trans stays null if createTransaction failed, and then there is nothing to end.
            if (trans != null) {
                try {
                    if (success) {
                        trans.commit();
                    } else {
                        trans.rollback();
                    }
                } catch (AtaDbException e) {
                    // A failed commit or rollback is also only reported on System.err.
                    System.err.println("Cannot log to database");
                    e.printStackTrace();
                }
            }
        }
    }
    
}
