/*
 * Wraps a table descriptor and appends one trailing column named "idx" that holds the in-list
 * position, read as a long directly from the raw result set. Column indexes are zero-based: those
 * below the table's column count go to the wrapped descriptor, and the index equal to that count
 * is the extra column. Cursor movement and close are passed to the wrapped descriptor.
 */
package com.garnolor.core.persistence.db.inlist;

import com.garnolor.core.persistence.IResultSetDescriptor;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcLongIntegerStrategy;

import java.sql.ResultSet;
import java.sql.SQLException;

public class InListResultSetDescriptor
  implements IResultSetDescriptor
{
  private final IResultSetDescriptor tableDescriptor;
  private final int tableColumnCount;
  private final ResultSet rs;

  public InListResultSetDescriptor(ResultSet rs, IResultSetDescriptor tableDescriptor)
  {
    this.tableDescriptor = tableDescriptor;
    // Read once here and used as the boundary between table columns and the extra column.
    this.tableColumnCount = tableDescriptor.getColumnCount();
    this.rs = rs;
  }

  public void close()
  {
    this.tableDescriptor.close();
  }

  public int getColumnCount()
  {
    return this.tableDescriptor.getColumnCount() + 1;
  }

  public String getColumnName(int columnIndex)
  {
    if (columnIndex < this.tableColumnCount)
    {
      return this.tableDescriptor.getColumnName(columnIndex);
    }
    // Any index at or past the table count is reported as the index column, with no bounds check.
    return "idx";
  }

  public IJdbcIOStrategy getColumnStrategy(int columnIndex)
  {
    if (columnIndex < this.tableColumnCount)
    {
      return this.tableDescriptor.getColumnStrategy(columnIndex);
    }
    return JdbcLongIntegerStrategy.INSTANCE;
  }

  public boolean next()
    throws SQLException
  {
    return this.tableDescriptor.next();
  }

  public Object readFromResultSet(int columnIndex)
    throws SQLException
  {
    if ((columnIndex > -1) && (columnIndex < this.tableColumnCount))
    {
      return this.tableDescriptor.readFromResultSet(columnIndex);
    }
    if (columnIndex == this.tableColumnCount)
    {
      // JDBC columns start at 1, so zero-based index n reads column n+1; with 3 table columns the
      // extra column is index 3, read as JDBC column 4.
      Long value = (Long)JdbcLongIntegerStrategy.INSTANCE.fromResultSet(columnIndex + 1, this.rs);
      if (this.rs.wasNull())
      {
        return null;
      }
      return value;
    }
    // Reached for negative indexes and for indexes past the extra column.
    throw new IllegalArgumentException("index (" + columnIndex + ")out of bounds (0- " + this.tableColumnCount + ")");
  }

  public long readIndexValue()
    throws SQLException
  {
    // Unboxing throws NullPointerException when the index column was SQL NULL.
    return ((Long)readFromResultSet(this.tableColumnCount)).longValue();
  }
}
