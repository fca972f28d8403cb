package com.garnolor.core.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;

import java.sql.SQLException;

/**
 * Describes specific data which are in the ResultSet.
 * It is used for data reading from result sets, but not through classical ResultSet.getXXX() methods.
 *
 */
public interface IResultSetDescriptor {

	public int getColumnCount();

	public String getColumnName(int columnIdx);

	/**
	 * Per-column strategy used by readFromResultSet in place of ResultSet.getXXX calls.
	 */
	public IJdbcIOStrategy getColumnStrategy(int columnIdx);

	public void close();

	/**
	 * Reads value from ResultSet.
	 *
	 * @param columnIdx
	 * @return
	 * @throws SQLException
	 */
	public Object readFromResultSet(int columnIdx) throws SQLException;

	/**
	 * Advances to the next row in the manner of ResultSet.next; column reads apply to the current
	 * row.
	 */
	public boolean next() throws SQLException;
	
}
