package com.garnolor.core.persistence.db.config;

/**
 * Persistence setup of the tables whose name matches the wildcard pattern in name: a default
 * strategy and per-column rules.
 */
public class TablePersistenceSetup {

    private String name;
    private String defaultStrategy;
    private Column[] columns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultStrategy() {
        return defaultStrategy;
    }

    public void setDefaultStrategy(String defaultStrategy) {
        this.defaultStrategy = defaultStrategy;
    }

    public Column[] getColumns() {
        return columns;
    }

    public void setColumns(Column[] columns) {
        this.columns = columns;
    }
}
