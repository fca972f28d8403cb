package com.garnolor.core.persistence.db;

/**
 * Sort type.
 * 
 */
public enum SortType {
    /**
     * The direction of one ordering column: ASC ascending, DESC descending.
     */
    ASC, DESC
}
