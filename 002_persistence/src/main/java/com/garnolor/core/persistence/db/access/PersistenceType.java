package com.garnolor.core.persistence.db.access;

/**
 * Storage kind; the factory shown always builds the blob strategy.
 */
public enum PersistenceType {
  PLAIN,
  BLOB,
  ;
}
