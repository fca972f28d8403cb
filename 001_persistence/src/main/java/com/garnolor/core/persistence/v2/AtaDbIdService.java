package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;

import java.sql.SQLException;

/**
 * Hands out ids in blocks of multiplier values, so the database is queried once per block rather
 * than once per id.
 */
public class AtaDbIdService {
    // increments a given sequence/ PK generator in pool, returns long value of its unique id
	// should be ThreadSafe
		
	private final int multiplier;
	private final String name;
	private final String dbType;
	private final IDataSource dataSource;
	
	/**
	 * -1 means no block has been fetched yet, so the first call always queries the sequence.
	 */
	private long curVal = -1;
	
	/**
	 * Creates new IdService with given <code>name</code> and default multiplier (1000).
	 * For supported data sources see also {@link #AtaDbIdService(String, int, IDataSource, IConnection)}.
	 *
	 * @param name name of the ID sequence
     * @param dataSource the data source
     * @param tmpConn connection used to create the sequence or counter table if it does not exist
	 * @throws SQLException the SQL error
	 */
	public AtaDbIdService(String name, IDataSource dataSource, IConnection tmpConn) throws SQLException {
		this(name, 1000, dataSource, tmpConn);
	}
	
	/**
	 * Creates a new id service with given name and multiplier. 
	 * Issues commands to supported data sources:
	 * <ul>
	 * <li><b>Oracle</b>: Uses create sequence command to create new sequence</li>
	 * <li><b>MsSQL</b>: Creates customized counter table</li>
	 * <li><b>MySQL</b>: Creates customized counter table</li>
	 * <li><b>PostgreSQL</b>: Uses create sequence command</li>
	 * <li><b>Derby</b>: Uses create sequence command</li>
	 * <li><b>DB2</b>: Creates customized counter table</li>
	 * <li><b>H2</b>: Uses create sequence command to create new sequence</li>
	 * </ul>
	 *
	 * @param name name of the ID sequence
	 * @param multiplier identifiers will be provided in a block of this size <code>n..n+multiplier-1</code>
     * @param dataSource the data source
     * @param tmpConn connection used to create the sequence or counter table if it does not exist
	 * @throws SQLException the SQL error
	 */
	public AtaDbIdService(String name, int multiplier, IDataSource dataSource, IConnection tmpConn) throws SQLException {
		this.name = name;
		this.multiplier = multiplier;
		this.dataSource = dataSource;
		
		// dbType must be one of the seven upper-case names below; any other throws
		// IllegalStateException.
		this.dbType = tmpConn.getDriverMetadata().getType();
		
        if ("ORACLE".equals(this.dbType)) {
            // The sequence or table is created only if absent, so building a service again with
            // the same name reuses it.
            if (!tmpConn.getDriverMetadata().objectExists(name, "SEQUENCE")) {
                tmpConn.executeUpdate("create sequence " + name);
            }
        } else if("MSSQL".equals(this.dbType)) {
            if (!tmpConn.getDriverMetadata().tableExists(name)) {
                tmpConn.executeUpdate("CREATE TABLE " + name + " (ID INTEGER IDENTITY)");
            }
        } else if("MYSQL".equals(this.dbType)) {
            if (!tmpConn.getDriverMetadata().tableExists(name)) {
                tmpConn.executeUpdate("CREATE TABLE " + name + " (ID BIGINT AUTO_INCREMENT PRIMARY KEY)");
            }
        } else if("POSTGRESQL".equals(this.dbType)) {
            if (!tmpConn.getDriverMetadata().objectExists(name, "SEQUENCE")) {
                tmpConn.executeUpdate("CREATE SEQUENCE " + name);
            }
        } else if("DERBY".equals(this.dbType)) {
            if (!tmpConn.getDriverMetadata().objectExists(name, "SEQUENCE")) {
                tmpConn.executeUpdate("CREATE SEQUENCE " + name + " START WITH 1");
            }
        } else if("DB2".equals(this.dbType)) {
            if (!tmpConn.getDriverMetadata().tableExists(name)) {
                tmpConn.executeUpdate("CREATE TABLE " + name + " (ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY)");
            }
        } else if ("H2".equals(this.dbType)) {
            if (!tmpConn.getDriverMetadata().objectExists(name, "SEQUENCE")) {
                tmpConn.executeUpdate("CREATE SEQUENCE " + name + " START WITH 1;");
            }
        } else {
            throw new IllegalStateException("Unsupported database: " + this.dbType);
        }
	}
	
	
	/**
	 * Next value. Returns unique sequence number, based on specified <code>name</code> and <code>multiplier</code> 
	 * of this specific id service. The returned id is between <code>multiplier*sequence_number .. multiplier*(sequence_number + 1) -1</code>.
	 * Method is synchronized so it's thread-safe and UNIQUE IDs are generated.
	 *
	 * @return new value for ID
	 * @throws AtaDbException error generating id element
	 */
	public synchronized long nextValue() throws AtaDbException {
	    try {
	        // Always uses a fresh non-transactional connection, and reports SQLException as
	        // AtaDbException.
	        return nextVal(null);
	    }
	    catch (SQLException e) {
	        // translate exception
	        throw new AtaDbException(e);
	    }
	}
	
	
	/**
	 * Next value. Returns unique sequence number, based on specified <code>name</code> and <code>multiplier</code> 
	 * of this specific id service. The returned id is between <code>multiplier*sequence_number .. multiplier*(sequence_number + 1) -1</code>.
	 * Method is synchronized so it's thread-safe and UNIQUE IDs are generated.
	 *
	 * @param conn connection to use, or <code>null</code> to use a new non-transactional connection
	 * @return new value for ID
	 * @throws SQLException error generating id element
	 */
	public synchronized long nextVal(IConnection conn) throws SQLException {
	    // multiplier must be positive. With 0, the first call returns 0 and the second throws
	    // ArithmeticException from the modulo.
	    if (curVal == -1 || (curVal % multiplier) == 0) {
	        long sequenceValue;

	        // A caller's connection is left open; only a connection opened here is closed, even
	        // when the query fails.
	        if (conn != null) {
	            sequenceValue = executeNextVal(conn);
	        } else {
	            conn = dataSource.getNonTransactionalConnection();
	            try {
	                sequenceValue = executeNextVal(conn);
	            } finally {
	                conn.close();
	            }
	        }

	        // first sequence multiple of multiplier !!!
	        curVal = (multiplier * sequenceValue);
	    }

	    return curVal++;
	}
	
	
	/**
	 * Executes the next val command on given connection and returns its result. 
	 *
	 * @param conn connection to use
	 * @return nextId (long)
	 * @throws SQLException the SQL error
	 */
	private long executeNextVal(IConnection conn) throws SQLException {
	    return conn.getDriverMetadata().nextId(name);
	}
}
