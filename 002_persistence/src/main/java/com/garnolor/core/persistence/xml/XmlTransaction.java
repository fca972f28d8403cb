/*
 * Wraps a private copy of the layer's state, and reads and writes go to that copy. commit makes
 * the copy the layer's current state and writes its tables to disk, while rollback just drops it.
 */
package com.garnolor.core.persistence.xml;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.PersistenceLayerException;

public class XmlTransaction implements IPersistenceTransaction {
  /**
   * Set to null after commit or rollback, which marks the transaction finished; getTableAccessor
   * is usable only before that.
   */
  private XmlState state;
  private XmlPersistenceLayer layer;

  public XmlTransaction(XmlState state, XmlPersistenceLayer layer) {
    this.state = state;
    this.layer = layer;
  }

  @Override
  public void commit() throws PersistenceLayerException {
    if (state == null) { // already committed / rolled back
      throw new IllegalStateException("Already committed / rolled back");
    }
    int numFinds = 0;
    for (XmlTable tab : state.getTables()) {
      numFinds += tab.getNumFinds();
    }
    layer.currentState = state;
    state.setReadOnly();
    // A failed write is thrown, though the commit already counts in memory.
    state.persist();
    state = null;
  }

  @Override
  public void rollback() throws PersistenceLayerException {
    if (state == null) { // already committed / rolled back
      throw new IllegalStateException("Already committed / rolled back");
    }
    state = null;
  }

  @Override
  public ITableAccessor getTableAccessor(IPersistedTable tableMd) {
    return state.getTable(tableMd);
  }

  @Override
  public long nextId() {
    // Ids come straight from the layer, which saves its seed at once, so a rollback does not give
    // them back.
    return layer.nextId();
  }
}
