package com.garnolor.core.persistence.xml;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.PersistenceLayerException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class XmlState {
  private Map<XmlPersistedTable, XmlTable> tables = new HashMap<XmlPersistedTable, XmlTable>();
  private boolean readOnly = false;

  // used internally
  private XmlState() {

  }

  public XmlState(File folder) {}


  /**
   * Creates a deep copy of this object.
   *
   * @return the copied state
   */
  public XmlState createCopy() {
    XmlState st = new XmlState();
    Map<XmlPersistedTable, XmlTable> newTables = st.tables;
    // The copy starts writable since readOnly is not copied; copied tables also drop deleted rows.
    for (Map.Entry<XmlPersistedTable, XmlTable> ent : tables.entrySet()) {
      newTables.put(ent.getKey(), ent.getValue().createCopy());
    }
    return st;
  }

  public void setReadOnly() {
    readOnly = true;
  }

  public boolean isReadOnly() {
    return readOnly;
  }


  public void persist() throws PersistenceLayerException {
    IOException failure = null;
    // An IOException on one table does not stop the remaining tables from being written; it is
    // logged, and the last one is rethrown once all were tried.
    for (XmlTable table : tables.values()) {
      try {
        table.persist();
      } catch (IOException e) {
        System.err.println("Failed to persist state");
        e.printStackTrace();
        failure = e;
      }
    }
    if (failure != null) {
      throw new PersistenceLayerException("Failed to persist state", failure);
    }
  }

  public void loadTable(XmlPersistedTable tableMd) {
    XmlTable t = new XmlTable(tableMd);
    // Registered before loading; calling again for the same table replaces it with a fresh read.
    tables.put(tableMd, t);
    t.load();
  }

  public ITableAccessor getTable(IPersistedTable tableMd) {
    return tables.get(tableMd);
  }

  public Collection<XmlTable> getTables() {
    // The collection is read-only, but its tables and rows are not.
    return Collections.unmodifiableCollection(tables.values());
  }
}
