package com.garnolor.core.persistence.db.access;

/**
 * Storage kind; DbTablePersistenceStrategyFactory always builds the blob strategy.
 */
public enum PersistenceType {
  PLAIN,
  BLOB,
  ;
}
