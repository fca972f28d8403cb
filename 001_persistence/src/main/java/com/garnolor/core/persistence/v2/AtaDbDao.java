package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.io.jdbc.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data access object template. Every <code>AtaDbDao</code> instance is tied to a single {@link AtaDbTransaction}.
 * Commands executed via single <code>AtaDbDao</code> instance execute within the tied transaction.
 * <p>
 * DAOs must be in 1-to-1 relation to database tables.<br>
 * Uses {@link AtaDbTableAccessor} for accessing data.
 * <p>
 * Implementors use {@link #addIndex(Table, String)} and {@link #addIndex(Table, String, String[])} when defining tables.  
 * 
 * <b>Implementors must implement exactly one public constructor!</b>
 *
 * @param <T> the generic type for stored data model
 * @param <E> the type of exception for this DAO
 */
public abstract class AtaDbDao<T, E extends Exception> {
    
    /** The transaction. */
    protected final AtaDbTransaction transaction;
    /** The accessor. */
    protected final AtaDbTableAccessor accessor;

    /**
     * Instantiates a new ata db dao.
     *
     * @param transaction the transaction
     * @param accessor table accessor
     */
    public AtaDbDao(AtaDbTransaction transaction, AtaDbTableAccessor accessor) {
        // Both fields are final, so a DAO stays bound to one transaction and one table. Work in
        // another transaction needs a new DAO.
        this.transaction = transaction;
        this.accessor = accessor;
    }
    
    /**
     * Makes dao bean. Constructor of data model implementation class has to deal with number and types of columns.
     *
     * @param row the row
     * @return the t
     */
    protected abstract T makeDaoBean(Object[] row);

    /**
     * Makes row. Method method has to deal with number and types of columns of the table, on which DAO is mapped.
     *
     * @param bean the bean
     * @return the object[]
     */
    protected abstract Object[] makeRow(T bean);

    /**
     * Wraps an exception which occurred during usage of table accessor or any other utility used in dao.
     * Implementor can explicitly declare which exceptions to catch ({@link AtaDbException} is most common exception thrown) 
     * and wrap in given exception type <code>E</code>.
     *
     * @param e the e
     * @return the e
     */
    protected abstract E wrapException(AtaDbException e);
    
    /**
     * Helper method for defining a simple b+ index.
     * 
     * @param t database table definition
     * @param columnName name of the column index will be applied
     */
    protected static void addIndex(Table t, String columnName) {
        final Table.Index index = t.addIndex(false);
        index.addComponent(columnName);
    }
    
    /**
     * Helper method for defining a multi-column index.
     * 
     * @param t database table definition
     * @param indexName name ot the index
     * @param columnNames names of the columns for which multi-column index will be applied
     */
    protected static void addIndex(Table t, String indexName, String[] columnNames) {
        // Index components are added in the order of columnNames.
        final Table.Index index = t.addIndex(false);
        
        for (String columnName : columnNames) {
            index.addComponent(columnName);
        }
    }
    
    /**
     * Persists changes made to data (e.g. updates to records) to database.<br>
     * Only modifies state of DAO <b>within the transaction</b>.
     * After commit (via {@link AtaDbTransaction#commit()}), all changes are accessible from outside this transaction.
     *
     * @throws E the e
     */
    public void flushChanges() throws E {
        try {
            accessor.flushChanges();
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Finds all data.
     *
     * @return list of data with all attributes
     * @throws E the e
     */
    public List<T> find() throws E {
        // NO_PARAMS and a null orderBy mean no filter and no requested ordering.
        return find(AtaDbQueryParameters.NO_PARAMS, null);
    }
    
    /**
     * Finds data by multiple one-value criteria.
     *
     * @param params the params
     * @return list of data with all attributes
     * @throws E the e
     */
    public List<T> find(Map<String, Object> params) throws E {
        return find(new AtaDbQueryParameters(params), null);
    }
    
    /**
     * Finds data by a single one-value criterion.
     *
     * @param name name of the attribute to filter on
     * @param value value which attribute needs to have
     * @return list of data with all attributes
     * @throws E the e
     */
    public List<T> find(String name, Object value) throws E {
        return find(new AtaDbQueryParameters(name, value), null);
    }
    
    /**
     * Finds data by multiple one-value criteria. Allows ordering results.
     *
     * @param params the params
     * @param orderBy the order by
     * @return list of data with all attributes
     * @throws E the e
     */
    public List <T> find(Map<String, Object> params, AtaDbOrderBy orderBy) throws E {
        return find(new AtaDbQueryParameters(params), orderBy);
    }

    /**
     * Finds data by general {@link AtaDbQueryParameters}. Allows ordering results.
     *
     * @param params the params
     * @param orderBy the order by
     * @return list of data with all attributes
     * @throws E the e
     */
    public List <T> find(AtaDbQueryParameters params, AtaDbOrderBy orderBy) throws E {
        try {
            // All rows are mapped into the list before the result is disposed, so the returned
            // list does not depend on an open cursor.
            List <T> list = new ArrayList<T>();
            
            IDisposableIterable<Object[]> result = null;
            
            try {
                result = accessor.find(params, orderBy);

                for (Object[] row : result){
                    list.add(makeDaoBean(row));
                }
                
                return list;    
            }
            finally {
                try {
                    // Disposal is in finally, so it also runs when makeDaoBean throws. A dispose
                    // failure replaces the return value.
                    if (result!=null) result.dispose();
                } catch (Exception e) {
                    // Any dispose failure, checked or not, becomes AtaDbException so that the
                    // outer catch routes it through wrapException.
                    throw new AtaDbException(e);
                }                
            }
        }
        catch (AtaDbException e) {
            throw wrapException(e);
        }
    }
    
    /**
     * Finds data by multiple one-value criteria, joined with the table of the given <code>dao</code>.
     *
     * @param dao owner of the foreign key
     * @param foreignKeyName name of the foreign key
     * @param params the params
     * @param orderBy the order by
     * @return list of data with all attributes
     * @throws E the e
     */
    public List<T> findJoin(AtaDbDao<?, E> dao, String foreignKeyName, AtaDbQueryParameters params, AtaDbOrderBy orderBy) throws E {
        try {
            List <T> list = new ArrayList<T>();
            
            IDisposableIterable<Object[]> result = null; 
            
            try {
                // The join uses the other DAO's accessor, but each returned row is mapped with
                // this DAO's makeDaoBean.
                result = accessor.findJoin(dao.accessor, foreignKeyName, params, orderBy);

                for (Object[] row : result){
                    list.add(makeDaoBean(row));
                }

                return list;
            }
            finally {
                try {
                    if (result!=null) result.dispose();
                } catch (Exception e) {
                    throw new AtaDbException(e);
                }                
            }
        }
        catch (AtaDbException e) {
            throw wrapException(e);
        }
    }
    
    /**
     * Gets the first data row, that have an attribute with defined value.
     *
     * @param name the name
     * @param value the value
     * @return the first
     * @throws E the e
     */
    public T findFirst (String name, Object value) throws E {
        return findFirst(new AtaDbQueryParameters(name, value), null);
    }

    /**
     * Gets the first data row, that meets multiple one-value criteria.
     *
     * @param params the params
     * @return the first
     * @throws E the e
     */
    public T findFirst(Map<String, Object> params) throws E {
        return findFirst(new AtaDbQueryParameters(params), null);
    }

    /**
     * Gets the first data row, that meets multiple one-value criteria.
     *
     * @param params the params
     * @param orderBy the order by
     * @return the first
     * @throws E the e
     */
    protected T findFirst(AtaDbQueryParameters params, AtaDbOrderBy orderBy) throws E {
        try {
            Object[] result = accessor.findFirst(params, orderBy);
            // No matching row yields null, not an exception.
            if (result == null) { return null; }
            else { return makeDaoBean(result); }
        }
        catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Inserts new row.
     *
     * @param bean the bean
     * @return the generated id
     * @throws E the e
     */
    public long insert(T bean) throws E {
        try {
            // The non-null primary key check throws IllegalArgumentException. It is unchecked and
            // bypasses wrapException.
            Object[] row = makeRow(bean);
            
            // the first column is the primary key, filled from the transaction's id generator
            if (row[0] != null)
                throw new  IllegalArgumentException("Row for insert must have first column (pk) null: " + row2string(row));
            
            // The id is drawn before the insert, so a failed insert does not hand it back here. It
            // goes into the row only; this method does not set it on the bean, and callers get it
            // only from the return value.
            long id = transaction.nextId();
            row[0] = id;   
            accessor.insert(row);
            return id;
        }
        catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Deletes existing row.
     *
     * @param bean the bean
     * @throws E the e
     */
    public void delete(T bean) throws E {
        try {
            Object[] row = makeRow(bean);
            accessor.delete(row);
        }
        catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Updates rows.
     *
     * @param bean the bean
     * @throws E the e
     */
    public void update(T bean) throws E {
        try {
            // The whole row is built from the bean, so the bean must be complete, not only its
            // changed fields.
            Object[] row = makeRow(bean);
            accessor.update(row);
        }
        catch (AtaDbException e) {
            throw wrapException(e);
        }
    }
    
    /**
     * Deletes all rows which contain attribute with certain value.
     *
     * @param name the name
     * @param value the value
     * @throws E the e
     */
    public void delete (String name, Object value) throws E {
        try {
            // Removes every row whose attribute equals value, not only the first.
            accessor.delete(new AtaDbQueryParameters(name, value));
        }
        catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Deletes rows that meet certain criteria.
     *
     * @param params the params
     * @throws E the e
     */
    public void delete(AtaDbQueryParameters params) throws E {
        try {
            accessor.delete(params);
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }
    
    /**
     * Row2string. Formats a row for error messages.
     *
     * @param row the row
     * @return the string
     */
    private String row2string(Object[] row) {
        // Each value is followed by "|", and nulls print as "null". For example, {null, "a"} gives
        // "null|a|".
        StringBuilder sb = new StringBuilder();
        for (Object o : row) { 
            sb.append(o).append("|");
            }
        
        return sb.toString();
    }
    
    
}
