/*
 * Holds the column list a strategy works with and answers name-based lookups on it, all
 * case-insensitively. The constructor walks the columns once, filling the name set, a
 * name-to-model-name map and a name-to-JDBC-read-strategy map. BlobResultSetDescriptor relies on
 * contains, getStrategyForModelName and getModelNameForDbName to decide which result columns to
 * read and how.
 */
package com.garnolor.core.persistence.db.access;

import com.garnolor.core.persistence.db.DbTable;
import com.garnolor.core.sql.database.TableColumn;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PersistenceMapperHelper {

  private final CaseInsensitiveSet columnNames;
  /**
   * Every column maps to its own name, so the lookup only normalises the case of a database name
   * into the model spelling.
   */
  private final Map<String, String> match2model = new CaseInsensitiveKeyMap();
  private final List<TableColumn> columns;
  private Map<String, IJdbcIOStrategy> accessStrategies = new CaseInsensitiveKeyMap();

  public PersistenceMapperHelper(DbTable table, List<TableColumn> columns) {
    this.columns = columns;
    columnNames = new CaseInsensitiveSet();
    for (TableColumn tc : columns) {
      String modelName = tc.getName();
      columnNames.add(modelName);
      match2model.put(modelName, modelName);
      // Each column must also exist in the table; if getColumnByName found no match, dereferencing
      // its result would throw while the mapper is being built.
      accessStrategies.put(
        modelName,
        table.getColumnByName(modelName).getType().getAccessStrategy()
      );
    }
  }

  /**
   * Get array of column names. Amount of returned column names should always be equal to the columns collected by this
   * mapper.
   *
   * @return Array of column names.
   */
  public String[] getColumnNames() {
    return columnNames.toArray(new String[columnNames.size()]);
  }

  public List<TableColumn> getColumns() {
    // Callers receive a new list, so adding to or removing from it leaves the mapper's own list
    // unchanged.
    List<TableColumn> newList = new ArrayList<TableColumn>();
    newList.addAll(columns);
    return newList;
  }

  public TableColumn getColumn(String columnName) {
    for (TableColumn column : columns) {
      if (column.getName().equalsIgnoreCase(columnName)) {
        return column;
      }
    }
    // Returns null when no column matches, compared ignoring case.
    return null;
  }

  public IJdbcIOStrategy getStrategyForModelName(String name) {
    return accessStrategies.get(name);
  }

  public boolean contains(String columnName) {
    return columnNames.contains(columnName);
  }

  public String getModelNameForDbName(String dbName) {
    // Returns null for a name the mapper does not hold.
    return match2model.get(dbName);
  }
}
