package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.sql.IConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Performs JDBC batching of prepared statements.
 */
public abstract class AtaDbStatementBatcher {
	
	protected final int batchSize;

	protected int count;

	private PreparedStatement ps;
	
	public AtaDbStatementBatcher(IConnection conn, int batchSize, String sql) throws SQLException {
		this.ps=conn.prepareStatement(sql);
		this.batchSize=batchSize;
	}
	
	/**
	 * Set prepared statement values. You can e.g. use "ps.setObject(1, data[0])"
	 * or define your own calls if you need something further.
	 *
	 * @param ps the ps
	 * @param data the row to bind
	 * @throws SQLException the SQL exception
	 */
	protected abstract void setParameters(PreparedStatement ps, Object[] data)throws SQLException;
	
	/**
	 * Flush all pending batch to the database.
	 *
	 * @throws SQLException the SQL exception
	 */
	public void flush() throws SQLException {
		if(count>0){
			// The count is reset before executing, so if executeBatch throws, the same rows are
			// not counted again.
			count=0;
			ps.executeBatch();
		}
	}
	
	/**
	 * Releases all allocated resources.
	 *
	 * @throws SQLException the SQL exception
	 */
	public void dispose() throws SQLException {
		// Does not flush. Call flush first, or pending rows are dropped.
		ps.close();
	}
	
	/**
	 * Adds one row for saving.
	 *
	 * @param data the data
	 * @throws SQLException the SQL exception
	 */
	public void enlist(Object[] data) throws SQLException {
		setParameters(ps, data);
		ps.addBatch();
		// E.g. batchSize 100 with 250 rows executes after rows 100 and 200, and the last 50 wait
		// for flush. A batchSize of 1 or less executes every row at once.
		if(++count>=batchSize){
			flush();
		}
	}
}
