/*
 * Contract a table's storage strategy fulfils: creating and altering the physical table, querying
 * and aggregating rows, reading rows back through a result-set descriptor, and writing changes
 * through a data flusher. A strategy also exposes the PersistenceMapperHelper that pairs model
 * column names with their JDBC read strategies. In this package, DbTablePersistenceStrategyFactory
 * returns the blob implementation for every table.
 */
package com.garnolor.core.persistence.db.access;

import com.garnolor.core.persistence.IResultSetDescriptor;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;
import com.garnolor.core.persistence.db.DbTableAccessor;
import com.garnolor.core.persistence.db.OrderingDefinition;
import com.garnolor.core.sql.database.TableColumn;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.dqc.commons.sql.IConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface ITablePersistenceStrategy {
  void createTable(IConnection c, boolean process) throws SQLException;

  void alterTable(IConnection c, String destTableName, PersistenceProcessingMode mode, boolean process) throws SQLException;

  /**
   * offset and count page the result; qData is the query data a found row can be rechecked against
   * with validateFindResultEntry.
   */
  ITableRowIterator find(DbTableAccessor master, Map<String, Object> qData, List<OrderingDefinition> orderBy, int offset, int count) throws SQLException, PersistenceLayerException;

  /**
   * Returns whether a row produced by find still satisfies the query data it was searched with.
   */
  boolean validateFindResultEntry(Map<String, Object> values, Map<String, Object> qData);

  /**
   * Returns the subset of the given indexes this storage kind can create.
   */
  List<TableIndex> filterValidIndexes(List<TableIndex> tableIndexes);

  IResultSetDescriptor createResultSetDescriptor(ResultSet rs) throws PersistenceLayerException;

  /**
   * readConversion follows the convention of BlobPersistUtils.extractFromBlob: a caller that
   * passes a one-element array gets its element set to true when a stored field had no known type
   * and was read as a String.
   */
  Map<String, Object> extractRow(IResultSetDescriptor descriptor, boolean[] readConversion) throws PersistenceLayerException;

  List<AggregationResultRow> aggregate(DbTableAccessor master, List<AggregationDefinition> def, List<String> groupBy, Map<String, Object> qData) throws SQLException, PersistenceLayerException;

  PersistenceMapperHelper getMapper();

  List<TableColumn> collectPhysicalColumns();

  /**
   * The flusher is bound to the given connection, so its finish call must happen before that
   * connection is released.
   */
  IDbDataFlusher createDataFlusher(IConnection c) throws SQLException;

}
