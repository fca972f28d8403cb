/*
 * Holds one table's definition for the XML layer: its data file in the given folder, its
 * primary-key column name and its columns, looked up by name.
 */
package com.garnolor.core.persistence.xml;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.PersistenceColumnInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlPersistedTable implements IPersistedTable {
  private File storage;
  private final Map<String, PersistenceColumnInfo> columns =
      new HashMap<String, PersistenceColumnInfo>();
  private String pkColumn;

  public XmlPersistedTable(String name, List<PersistenceColumnInfo> columns, File folder,
      String pkColumn) {
    // A table named "users" maps to users_data.xml inside folder.
    storage = new File(folder, name + "_data.xml");
    this.pkColumn = pkColumn;
    for (PersistenceColumnInfo tci : columns) {
      // Columns are keyed by name, so of two columns sharing a name only the later one stays.
      this.columns.put(tci.getName(), tci);
    }
  }

  public File getFile() {
    return storage;
  }

  @Override
  public PersistenceColumnInfo getColumnByName(String name) {
    return columns.get(name);
  }

  public String getPkColumn() {
    return pkColumn;
  }
}
