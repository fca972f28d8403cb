package com.garnolor.core.persistence.logging;

import com.garnolor.core.persistence.v2.AtaDbDao;
import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbOrderBy;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbRelationalOperator;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.logging.appenders.Level;
import com.garnolor.dqc.io.jdbc.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Database log DAO.
 *
 */
public class DbLogDao extends AtaDbDao <DbLogBean, AtaDbException>{

    /**
     * Constructor.
     * 
     * @param transaction database transaction
     * @param accessor table accessor
     */    
    public DbLogDao(AtaDbTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }
    
    
    /**
     * Constructs table definition related to database logging based on specified log table name. 
     * 
     * @param tableName table name to be use for storing logs 
     * @return database table definition
     */
    public static Table getTableDefinition(String tableName){
        // The column order must match the indexes used in makeRow and makeDaoBean: ID 0, ORIGIN 1,
        // LOG_TIME 2, LOG_LEVEL 3, LOG_MESSAGE 4, STACKTRACE 5. ID must stay first, because
        // AtaDbDao.insert treats row[0] as the primary key.
        Table t = new Table(tableName);
        t.addColumn("ID", Long.class);
        t.addColumn("ORIGIN", String.class, 20);
        t.addColumn("LOG_TIME", Date.class);
        t.addColumn("LOG_LEVEL", String.class, 10);
        t.addColumn("LOG_MESSAGE", String.class, 1000);
        t.addColumn("STACKTRACE", String.class, 5000);
        t.setPrimaryKeyColumn("ID");
        return t;
    }

    @Override
    protected DbLogBean makeDaoBean(Object[] row) {
        // The casts follow the column classes declared in getTableDefinition. A row of any other
        // shape throws ClassCastException.
        Long id = (Long) row[0];
        String origin = (String) row[1];
        Date time = (Date) row[2];
        String level = (String) row[3];
        String message = (String) row[4];
        String stacktrace = (String) row[5];
        return new DbLogBean(id, origin, time, level, message, stacktrace);
    }

    @Override
    protected Object[] makeRow(DbLogBean bean) {
        Object[] row = new Object[6];
        // Beans not yet stored carry a null id here, as insert requires.
        row[0] = bean.getId();
        row[1] = bean.getOrigin();
        row[2] = bean.getTime();
        row[3] = bean.getLevel();
        row[4] = bean.getMessage();
        row[5] = bean.getStacktrace();
        
        return row;
    }

    @Override
    protected AtaDbException wrapException(AtaDbException e) {
        // E is AtaDbException itself, so exceptions pass through unchanged.
        return e;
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
     * @throws AtaDbException error during executing the operation
     */
    public List<DbLogBean> getLogs(int offset, int limit, String originFilter, String messageFilter, Level level) throws AtaDbException {
        // A null filter adds no condition. With all three null, every row is returned, newest
        // first.
        AtaDbQueryParameters params = new AtaDbQueryParameters(new HashMap<String, Object>());
        
        if(originFilter != null) {
            // The filter is used as a LIKE pattern as given; callers add any wildcards themselves.
            params.addParameter("ORIGIN", AtaDbRelationalOperator.LIKE, originFilter);
        }
        
        if(messageFilter != null) {
            params.addParameter("LOG_MESSAGE", AtaDbRelationalOperator.LIKE, messageFilter);
        }
        
        if(level != null) {
            ArrayList<String> levelNames = new ArrayList<>();
            // Stored levels come from Level.toString() in the appender, so this filter relies on
            // that text equalling name().
            for(Level lvl : Level.getLevelsGreaterThan(level)) {
                levelNames.add(lvl.name());
            }
            params.addParameter("LOG_LEVEL", AtaDbRelationalOperator.IN, levelNames.toArray());
        }
        
        // Newest first, so offset 0 is the latest entry.
        AtaDbOrderBy orderBy = new AtaDbOrderBy("LOG_TIME", AtaDbOrderBy.AtaDbSortType.DESC);

        try {
            List<DbLogBean> list = new ArrayList<>();
            IDisposableIterable<Object[]> result = null;
            try {
                result = accessor.find(params, orderBy);

                Iterator<Object[]> it = result.iterator();

                // skip the rows before the requested offset
                for (int i = 0; it.hasNext() && i < offset; i++) {
                    it.next();
                }

                for (int i = 0; it.hasNext() && i < limit; i++) {
                    Object[] row = it.next();
                    list.add(makeDaoBean(row));
                }

                return list;
            } finally {
                try {
                    // Dispose runs even if makeDaoBean throws. A dispose failure becomes
                    // AtaDbException and replaces the already built list.
                    if (result != null) {
                        result.dispose();
                    }
                } catch (Exception e) {
                    throw new AtaDbException(e);
                }
            }
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }
 

}
