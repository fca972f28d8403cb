// Stands in for the maker's commons library, which cannot be had: a database table definition.
package com.garnolor.dqc.io.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table's name, columns (in the order added), primary key and indexes, for Connector to create.
 */
public class Table {

    /** The size of a column added without one. */
    public static final int NO_SIZE = 0;

    private String name;
    private final List<Column> columns = new ArrayList<Column>();
    private final List<Column> pkColumns = new ArrayList<Column>();
    private final List<Index> indexes = new ArrayList<Index>();

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds a column of one of the classes Connector maps (String, Integer, Long, BigInteger,
     * BigDecimal, java.util.Date, Boolean, byte[]).
     */
    public void addColumn(String name, Class<?> clazz) {
        addColumn(name, clazz, NO_SIZE);
    }

    /**
     * @param size the length of a String column; other classes ignore it
     */
    public void addColumn(String name, Class<?> clazz, int size) {
        if (findColumn(name) != null) {
            throw new IllegalArgumentException("Table " + this.name + " already has column " + name);
        }
        columns.add(new Column(name, clazz, size));
    }

    /**
     * Adds an already added column to the primary key. Several calls give a composite key, in
     * call order.
     */
    public void setPrimaryKeyColumn(String name) {
        Column c = findColumn(name);
        if (c == null) {
            throw new IllegalArgumentException("Table " + this.name + " has no column " + name);
        }
        if (!pkColumns.contains(c)) {
            pkColumns.add(c);
        }
    }

    public Column[] getPkColumns() {
        return pkColumns.toArray(new Column[pkColumns.size()]);
    }

    /**
     * The columns in the order they were added.
     */
    public List<Column> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /**
     * Adds a new index with no columns yet.
     */
    public Index addIndex(boolean unique) {
        Index index = new Index(unique);
        indexes.add(index);
        return index;
    }

    public List<Index> getIndexes() {
        return Collections.unmodifiableList(indexes);
    }

    private Column findColumn(String name) {
        for (Column c : columns) {
            if (c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * A column: its name, the Java class of its values and its size (NO_SIZE when none given).
     */
    public static class Column {

        private final String name;
        private final Class<?> clazz;
        private final int size;

        Column(String name, Class<?> clazz, int size) {
            this.name = name;
            this.clazz = clazz;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * An index over columns, in the order they were added.
     */
    public static class Index {

        private final boolean unique;
        private final List<String> components = new ArrayList<String>();

        Index(boolean unique) {
            this.unique = unique;
        }

        public void addComponent(String column) {
            components.add(column);
        }

        public boolean isUnique() {
            return unique;
        }

        public List<String> getComponents() {
            return Collections.unmodifiableList(components);
        }
    }
}
