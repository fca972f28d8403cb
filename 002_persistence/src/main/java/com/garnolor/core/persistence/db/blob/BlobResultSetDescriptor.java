/*
 * Adapts a JDBC ResultSet to IResultSetDescriptor for blob-backed tables. The create method scans
 * the result metadata once and keeps only usable columns. These are the leading aggregate results,
 * the blob storage column, and any column the mapper knows. Callers then step rows with next, read
 * each kept column by zero-based index, and call close to release both the result set and its
 * statement.
 */
package com.garnolor.core.persistence.db.blob;

import com.garnolor.core.persistence.IResultSetDescriptor;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.db.access.PersistenceMapperHelper;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcBlobStrategy;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairs result columns with model names and read strategies; indexes here are zero-based, and each
 * keeps the JDBC position of its result column.
 */
public class BlobResultSetDescriptor implements IResultSetDescriptor {

  private final int columnCount;
  private final String[] names;
  private final IJdbcIOStrategy[] strategies;
  private final List<Integer> positions;
  private final ResultSet rs;

  public static BlobResultSetDescriptor create(ResultSet rs, List<AggregationDefinition> aggregations, PersistenceMapperHelper mapper, BlobHelper blobHelper) throws SQLException {
    ResultSetMetaData meta = rs.getMetaData();
    int count = meta.getColumnCount();
    // Aggregate results are expected to be the first columns of the select, in the same order as
    // the definitions list.
    int aggCount = aggregations != null ? aggregations.size() : 0;
    List<IJdbcIOStrategy> readStrategies = new ArrayList<IJdbcIOStrategy>();
    List<String> fields = new ArrayList<String>();
    List<Integer> positions = new ArrayList<Integer>();
    for (int i = 0; i < count; i++) {
      if (i < aggCount) {
        readStrategies.add(aggregations.get(i).getResultType().getAccessStrategy());
        fields.add(aggregations.get(i).getKey());
        positions.add(i + 1);
      } else {
        String colName = meta.getColumnName(i + 1);
        // The blob storage column is read as raw bytes and exposed under a fixed internal key, not
        // under its database name.
        if (blobHelper.isBlobStorageName(colName)) {
          readStrategies.add(JdbcBlobStrategy.INSTANCE);
          fields.add("ATCM_BL_DATA___");
          positions.add(i + 1);
        } else if (mapper.contains(colName)) {
          readStrategies.add(mapper.getStrategyForModelName(colName));
          fields.add(mapper.getModelNameForDbName(colName));
          positions.add(i + 1);
        }
      }
    }
    return new BlobResultSetDescriptor(rs, fields.toArray(new String[fields.size()]), readStrategies.toArray(new IJdbcIOStrategy[readStrategies.size()]), positions);
  }

  private BlobResultSetDescriptor(ResultSet rs, String[] names, IJdbcIOStrategy[] strategies, List<Integer> positions) {
    // The count covers only kept columns, which can be fewer than the result set's own column
    // count.
    this.columnCount = names.length;
    this.names = names;
    this.strategies = strategies;
    this.positions = positions;
    this.rs = rs;
  }

  @Override
  public int getColumnCount() {
    return columnCount;
  }

  @Override
  public String getColumnName(int index) {
    return names[index];
  }

  @Override
  public IJdbcIOStrategy getColumnStrategy(int index) {
    return strategies[index];
  }

  @Override
  public void close() {
    Statement st = null;
    try {
      // The statement is looked up before the result set is closed, because getStatement may throw
      // once the result set is closed; a failed lookup just leaves st null.
      st = rs.getStatement();
    } catch (SQLException ignore) {
    }
    SqlUtils.safeResultSetClose(rs);
    SqlUtils.safeStatementClose(st);
  }

  @Override
  public Object readFromResultSet(int index) throws SQLException {
    IJdbcIOStrategy strategy = strategies[index];
    // The index is translated to its JDBC position first. wasNull is checked right after the read,
    // so a SQL NULL comes back as null even when the strategy returned a default value.
    Object value = strategy.fromResultSet(positions.get(index), rs);
    if (rs.wasNull()) {
      return null;
    } else {
      return value;
    }
  }

  @Override
  public boolean next() throws SQLException {
    // Must return true before any readFromResultSet call, since the cursor starts before the first
    // row.
    return rs.next();
  }

}
