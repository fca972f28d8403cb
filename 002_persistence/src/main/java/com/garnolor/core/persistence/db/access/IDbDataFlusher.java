/*
 * Writes row changes to the database through a connection obtained from
 * ITablePersistenceStrategy.createDataFlusher, one ManagedRowWrapper per call, with finish as the
 * closing step.
 */
package com.garnolor.core.persistence.db.access;

import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.db.ManagedRowWrapper;

import java.sql.SQLException;

public interface IDbDataFlusher {

  void insertRow(ManagedRowWrapper row) throws SQLException, PersistenceLayerException;

  void updateRow(ManagedRowWrapper row) throws SQLException, PersistenceLayerException;

  void deleteRow(ManagedRowWrapper row) throws SQLException, PersistenceLayerException;

  void finish() throws SQLException, PersistenceLayerException;

}
