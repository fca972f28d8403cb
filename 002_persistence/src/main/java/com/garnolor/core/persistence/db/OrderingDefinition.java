/*
 * Pairs a column name with a direction; findSorted passes a list of these to the table's
 * persistence strategy.
 */
package com.garnolor.core.persistence.db;

/**
 * Sort definition.
 * 
 */
public class OrderingDefinition {
    private String fieldName;
    private SortType sortType;
    
    public OrderingDefinition(String field, SortType sortType) {
        fieldName = field;
        this.sortType = sortType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }
}
