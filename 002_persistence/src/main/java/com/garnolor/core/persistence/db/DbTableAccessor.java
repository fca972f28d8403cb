package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistenceInList;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceRuntimeParameters;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;
import com.garnolor.core.persistence.db.access.IDbDataFlusher;
import com.garnolor.core.persistence.db.access.ITablePersistenceStrategy;
import com.garnolor.core.persistence.db.inlist.DbPersistenceInList;
import com.garnolor.core.persistence.db.iterator.CachesAwareRowsIterator;
import com.garnolor.core.persistence.db.iterator.JoinRowsIterator;
import com.garnolor.core.persistence.utils.PersistenceDebug;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.IteratorException;
import com.garnolor.dqc.commons.util.WeakReversedHashMap;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to one table of the database.
 * <p/>
 * New rows and changes to be stored are accumulated in a cache and written to the database on commit
 * (or, at the latest, when a query needs them). Pending deletes are flushed before the database is queried.
 * <p/>
 * Rows read from the database are tracked in a weak map so that one row is represented by a single instance.
 * <p/>
 * The row cache keeps all changed or new rows and is asked first. If a row is not found there,
 * the database is queried.
 */
public class DbTableAccessor implements ITableAccessor
{

    /**
     * Read once when the class loads. No find consults it: a find without a primary key writes the
     * whole pending cache before it queries the database.
     */
    private static int maxLookupCacheSize = PersistenceRuntimeParameters.getMaxCacheSizeToLookup(10, 1000);

    private RowCache pendingCache;
    private final Map<Object, ManagedRowWrapper> weakMap;
    private SqlPersistenceTransaction transaction;
    private DbTable table;

    /**
     * The pending cache is keyed by primary key value. The weak map keeps one instance per key for
     * rows read from the database or created here.
     */
    private DbTableAccessor(DbTable table, SqlPersistenceTransaction trans)
    {
        this.pendingCache = new RowCache();
        this.weakMap = new WeakReversedHashMap();
        this.table = table;
        this.transaction = trans;
    }

    public static DbTableAccessor createTableAccessor(DbTable table, SqlPersistenceTransaction transaction)
            throws PersistenceLayerException {
        return new DbTableAccessor(table, transaction);
    }


    /**
     * Creates a new row with the given primary key. The row is inserted into the database when the cache is flushed,
     * so no row with the same key may already exist there.
     */
    public ITableRow createNew(Object id)
    {
        // A null key is rejected because both caches are keyed by it.
        AssertUtil.assertNotNull(id, "no ID given");
        Map<String, Object> init = new CaseInsensitiveKeyMap();
        init.put(table.getPkColumnName(), id);

        // The row starts as NEW_ROW, so the next full flush inserts it. It is registered in both
        // maps so that lookups by key find it before it reaches the database.
        ManagedRowWrapper wrapper = new ManagedRowWrapper(table, init, pendingCache, ManagedRowWrapper.NEW_ROW, false);
        weakMap.put(id, wrapper);
        pendingCache.addRow(wrapper);
        return wrapper;
    }

    /**
     * The key match ignores case. Null attributes, no key entry, or a key mapped to null all
     * return null, so the caller treats them as a search without a key.
     */
    private Object findPkValue(Map<String, Object> attrs)
    {
        if (attrs != null) {
            for (Map.Entry<String, Object> e : attrs.entrySet()) {
                if (e.getKey().equalsIgnoreCase(table.getPkColumnName())) {
                    return e.getValue();
                }
            }
        }
        return null;
    }


    public ITableRowIterator find(Map<String, Object> attrs) throws PersistenceLayerException
    {
        try {
            Object pkValue = findPkValue(attrs);
            if (pkValue != null) {
                // A cache hit returns that single row without a database query.
                ManagedRowWrapper mrw = lookupInCachesByPk(pkValue, attrs);
                if (mrw != null) {
                    List<ManagedRowWrapper> list = new ArrayList<ManagedRowWrapper>();
                    list.add(mrw);
                    return new CollectionRowProvider(list);
                } else {
                    // Pending changes are written first so the database query cannot return rows
                    // already deleted here or matching only their old values.
                    pendingCache.commit();
                    return new CachesAwareRowsIterator(this, findInDb(attrs, null, 0, 0));
                }

            } else {
                List<ManagedRowWrapper> list = null;
                // Everything is written and the list stays null, so the join uses database rows
                // only and no row matches by a value this transaction changed.
                pendingCache.commit();
                ITableRowIterator iterator = findInDb(attrs, null, 0, 0);

                return new JoinRowsIterator(table, new CachesAwareRowsIterator(this, iterator), list);
            }
        } catch (SQLException e) {
            throw new PersistenceLayerException("SQL error reading data", e);
        }
    }

    @Override
    public ITableRowIterator findSorted(Map<String, Object> attrs, List<OrderingDefinition> ordering, int offset, int count)
            throws PersistenceLayerException {
        try {
            // Ordering and paging are done only by the database, so every pending change must be
            // written before the query.
            pendingCache.commit();
            return new CachesAwareRowsIterator(this, findInDb(attrs, ordering, offset, count));
        } catch (SQLException e) {
            throw new PersistenceLayerException("SQL error reading data", e);
        }
    }

    public ITableRow findFirst(Map<String, Object> attrs) throws PersistenceLayerException
    {
        Object pkValue;
        ITableRow row;
        ITableRowIterator iterator = null;

        pkValue = findPkValue(attrs);
        if (pkValue != null) {
            ManagedRowWrapper mrw = lookupInCachesByPk(pkValue, attrs);
            if (mrw != null) {
                return mrw;
            }
        } else {
            // The pending cache is a HashMap, so when several cached rows match, the one returned
            // is arbitrary.
            row = pendingCache.findFirstInCache(attrs);
            if (row != null) return row;
        }

        try {
            pendingCache.commit();

            // The limit is 1 because only the first row is needed.
            iterator = new CachesAwareRowsIterator(this, findInDb(attrs, null, 0, 1));
            try {
                if (iterator.hasNext()) {
                    return iterator.next();
                } else {
                    return null;
                }
            } finally {
                // The iterator is closed even when reading fails.
                iterator.close();
            }
        } catch (IteratorException e) {
            throw new PersistenceLayerException("Iterator exception", e);
        } catch (SQLException e) {
            throw new PersistenceLayerException("SQLProblem reading data", e);
        }
    }

    /**
     * Null or empty attributes match every row. An attribute that is not a table column makes
     * getValue throw IllegalArgumentException.
     */
    private boolean attsMatching(ITableRow row, Map<String, Object> attributes)
    {
        if (attributes == null || attributes.size() == 0) return true;
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            if (!ObjectUtils.objectsEqual(row.getValue(e.getKey()), e.getValue())) return false;
        }
        return true;
    }

    /**
     * Find a row in the map that satisfies criteria. Null if not found.
     */
    private ManagedRowWrapper findInMap(Map<Object, ManagedRowWrapper> map, Map<String, Object> attrs, Object pkValue)
    {
        // A deleted row is never returned, even when its key is present.
        ManagedRowWrapper row = map.get(pkValue);
        if (row != null) {
            if (!row.isDeleted() && attsMatching(row, attrs)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Lookup in pending cache and regular cache
     */
    private ManagedRowWrapper lookupInCachesByPk(Object pkValue, Map<String, Object> attrs)
    {
        // Changed rows live in the pending cache, so it is asked before the weak map.
        ManagedRowWrapper mrw;
        mrw = pendingCache.findByPk(pkValue, attrs);
        if (mrw != null) {
            return mrw;
        }
        // try against the weakMap
        return findInMap(weakMap, attrs, pkValue);
    }


    public void commit() throws SQLException, PersistenceLayerException {
        pendingCache.commit();
    }


    /**
     * Clears the pending map and writes nothing to the database.
     */
    public void rollback()
    {
        pendingCache.rollback();
    }

    private ITableRowIterator findInDb(Map<String, Object> attributes, List<OrderingDefinition> ordering, int offset, int limit)
            throws SQLException, PersistenceLayerException {
        return getTable().getTablePersistenceStrategy().find(this, attributes, ordering, offset, limit);
    }

    public void dispose() throws SQLException
    {
        // Pending changes are dropped, not written.
        pendingCache.clear();
    }

    /**
     * A cache of changed rows.
     */
    public class RowCache
    {

        private Map<Object, ManagedRowWrapper> rowMap;

        public RowCache()
        {
            rowMap = new HashMap();
        }

        public void commit() throws SQLException, PersistenceLayerException {
            flushCache(false);
        }

        public void commitDeletes() throws SQLException, PersistenceLayerException {
            flushCache(true);
        }

        public void rollback()
        {
            rowMap.clear();
        }

        /**
         * Determine which rows are changed or deleted and propagate changes to the DB.
         */
        private void flushCache(boolean deletesOnly) throws SQLException, PersistenceLayerException {
            // An empty cache returns without creating a data flusher.
            if (rowMap.size() == 0) return;

            PersistenceDebug.debug("Processing " + table.getCleanTableName());

            ITablePersistenceStrategy tps = getTable().getTablePersistenceStrategy();
            Set<Object> deleted = new HashSet();
            int numInserts = 0, numUpdates = 0, numDeletes = 0;
            IDbDataFlusher dataFlusher = tps.createDataFlusher(transaction.getConnection());
            try {
                for (ManagedRowWrapper mrw : rowMap.values()) {
                    if (mrw.isDeleted()) {
                        // A deleted NEW_ROW was never written. It gets no DELETE, and in
                        // deletes-only mode it stays in the map.
                        if (mrw.getState() == ManagedRowWrapper.EXISTING_ROW) {
                            dataFlusher.deleteRow(mrw);
                            deleted.add(mrw.getPkValue());
                            numDeletes++;
                        }
                        // a deleted new row was never written, so there is nothing to delete
                    } else {
                        if (!deletesOnly) {
                            if (mrw.getState() == ManagedRowWrapper.NEW_ROW) {
                                dataFlusher.insertRow(mrw);
                                // From now on the row counts as EXISTING_ROW, so a later change or
                                // delete issues UPDATE or DELETE, not INSERT.
                                mrw.changeStateToExisting();
                                numInserts++;
                            } else if (mrw.getState() == ManagedRowWrapper.EXISTING_ROW) {
                                dataFlusher.updateRow(mrw);
                                numUpdates++;
                            } else throw new IllegalStateException("invalid row state");
                        }
                    }
                }
                PersistenceDebug.debug("Flushing %d inserts, %d updates, %d deletes (%d total)", numInserts, numUpdates, numDeletes, rowMap.size());
            } finally {
                // finish runs even if a write throws. The map is then kept, and rows already
                // inserted are EXISTING_ROW, so a later flush updates them.
                dataFlusher.finish();
            }
            PersistenceDebug.debug("Flushed");

            // In deletes-only mode, only the deleted existing rows are removed. Inserts and
            // updates stay pending.
            if (deletesOnly) {
                // remove deleted
                for (Object key : deleted) {
                    rowMap.remove(key);
                }
            } else {
                rowMap.clear();
            }
        }


        private void clear()
        {
            rowMap.clear();
        }


        private ITableRow findFirstInCache(Map<String, Object> atts)
        {
            // check if data is locally modified first
            List<ManagedRowWrapper> rows = findInAllInternal(atts, 1);
            if (rows != null && rows.size() > 0) {
                return rows.get(0);
            }
            return null;
        }


        public List<ManagedRowWrapper> find(Map<String, Object> atts)
        {
            return findInAllInternal(atts, -1);
        }

        public ManagedRowWrapper getRow(Object pk) {
            return rowMap.get(pk);
        }


        public ManagedRowWrapper findByPk(Object pkValue, Map<String, Object> attrs)
        {
            return findInMap(rowMap, attrs, pkValue);
        }


        /**
         * Find the non-deleted cached rows matching the attributes.
         *
         * @param limit -1 for no limit
         */
        private List<ManagedRowWrapper> findInAllInternal(Map<String, Object> attrs, int limit)
        {
            List<ManagedRowWrapper> out = new ArrayList();
            int elementsFound = 0;
            for (ManagedRowWrapper row : rowMap.values()) {
                if (row.isDeleted()) continue;
                if (DbTableAccessor.this.attsMatching(row, attrs)) {
                    out.add(row);
                    if (limit > 0) {
                        elementsFound++;
                        if (elementsFound == limit) return out;
                    }
                }
            }
            return out;
        }

        /**
         * Add row to the cache if not already present.
         */
        public void addRow(ManagedRowWrapper row) {
            if (!rowMap.containsKey(row.getPkValue())) {
                rowMap.put(row.getPkValue(), row);
            }
        }

        public int size() {
            return rowMap.size();
        }
    }


    public SqlPersistenceTransaction getTransaction()
    {
        return transaction;
    }

    /**
     * Get the table this table accessor operates upon.
     */
    public DbTable getTable()
    {
        return table;
    }


    public List<AggregationResultRow> aggregate(List<AggregationDefinition> aggValues, List<String> columns,
                                                Map<String, Object> limiters) throws PersistenceLayerException {
        try {
            // force recent changes into the DB
            pendingCache.commit();
        } catch (SQLException e) {
            throw new PersistenceLayerException("SQL problem while committing cache", e);
        }
        try {
            return table.getTablePersistenceStrategy().aggregate(this, aggValues, columns, limiters);
        } catch (SQLException e) {
            throw new PersistenceLayerException("SQL problem while computing aggregation", e);
        }
    }

    public RowCache getRowCache() {
        return pendingCache;
    }

    /**
     * Keeps a single instance per key. The pending cache wins over the weak map, and the weak map
     * wins over the incoming row, which is stored only when neither has the key.
     */
    public ManagedRowWrapper resolveRow(ManagedRowWrapper incoming) {
        Object pkValue = incoming.getValue(table.getPkColumnName());
        // just eliminate multiple instances of a same row
        // first, check if the row is already in the pending cache
        ManagedRowWrapper mrw;
        mrw = pendingCache.getRow(pkValue);
        if (mrw != null) return mrw;
        // check the weak map
        mrw = weakMap.get(pkValue);
        if (mrw != null) return mrw;
        // put this row into the weak map
        weakMap.put(pkValue, incoming);
        return incoming;
    }

    @Override
    public IPersistenceInList createInList(String bindingColumnName, Map<String, Object> attributes) throws PersistenceLayerException {
        // construct new in list, associate it with this very transaction
        try {
            // Each in-list takes a fresh id from the transaction.
            return DbPersistenceInList.createInList(
                    transaction.nextId(), bindingColumnName, attributes, this, transaction.getConnection().getDriverMetadata());
        } catch (SQLException e) {
            throw new PersistenceLayerException("Failed to create inList: " + e, e);
        }
    }
}
