/*
 * Builds the per-table persistence strategy. Every table gets a BlobTablePersistenceStrategy,
 * whatever PersistenceProcessingMode or process flag is passed.
 */
package com.garnolor.core.persistence.db.access;

import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.db.DbTable;
import com.garnolor.core.persistence.db.blob.BlobTablePersistenceStrategy;
import com.garnolor.core.persistence.db.config.LayerPersistenceSetup;

import java.sql.SQLException;

public class DbTablePersistenceStrategyFactory {
  private LayerPersistenceSetup setup;

  public DbTablePersistenceStrategyFactory(LayerPersistenceSetup setup) {
    this.setup = setup;
  }

  public ITablePersistenceStrategy createStrategyFor(DbTable table, PersistenceProcessingMode mode, boolean process) throws SQLException {
    // The stored setup, the table, the mode and the process flag all go straight into the
    // constructor, and any SQLException it raises reaches the caller.
    return new BlobTablePersistenceStrategy(table, setup, mode, process);
  }

}
