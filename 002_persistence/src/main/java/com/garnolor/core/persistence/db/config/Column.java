package com.garnolor.core.persistence.db.config;

/**
 * Column rule of a table setup: the columns matching the wildcard pattern in name are stored with
 * the given strategy (PLAIN or BLOB).
 */
public class Column {

    private String name;
    private String strategy;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
}
