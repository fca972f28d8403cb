package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.db.access.ITablePersistenceStrategy;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/** Representation of the table in the SQL database. */
public class DbTable implements IPersistedTable {
    /** the full table name (with prefix) */
    private final String prefixedName;
    private final String cleanName;
    /**  information about columns */
    private PersistenceColumnInfo[] columnInfos;

    /**  information about indexes */
    private TableIndex[] tableIndexes;

    /** table primary key column name */
    private String pkColumn;

    /** the strategy */
    private ITablePersistenceStrategy strategy;

    /** the layer */
    private SqlPersistenceLayer layer;

    /** column name -&gt; table column info */
    private Map<String, PersistenceColumnInfo> nameMap = new CaseInsensitiveKeyMap();


    /**
     * Columns, indexes and the layer are set before the factory receives this table, so whatever
     * the strategy reads from it is already filled in.
     */
    DbTable(SqlPersistenceLayer sqlPersistenceLayer, String logicName,
            String prefixedName, List<PersistenceColumnInfo> columns, List<TableIndex> indexes,
            String pkColumn, PersistenceProcessingMode mode, boolean process) throws SQLException {

        cleanName = logicName;
        this.prefixedName = prefixedName;
        this.pkColumn = pkColumn;

        layer = sqlPersistenceLayer;
        initializeColumns(columns, sqlPersistenceLayer);
        initializeIndexes(indexes);

        strategy = sqlPersistenceLayer.getPersistenceStrategyFactory().createStrategyFor(this, mode, process);
    }


    private void initializeColumns(List<PersistenceColumnInfo> cInfos, SqlPersistenceLayer layer) {
        columnInfos = cInfos.toArray(new PersistenceColumnInfo[cInfos.size()]);
        for (PersistenceColumnInfo tci : cInfos) {
            // Names differing only in case collide: the later column wins in the map, but both
            // stay in columnInfos.
            nameMap.put(tci.getName(), tci);
        }
    }


    private void initializeIndexes(List<TableIndex> indexes) {
        // A null list becomes an empty array, so getTableIndexes never returns null and
        // Arrays.asList on its result always works.
        if (indexes == null) {
            tableIndexes = new TableIndex[0];
        }
        else {
            tableIndexes = indexes.toArray(new TableIndex[indexes.size()]);
        }
    }


    /**
     * Returns physical column info for table column.
     * @param name
     * @return
     */
    public PersistenceColumnInfo findColumnByName(String name) {
        return nameMap.get(name);
    }


    /** getter to prefixed table name */
    public String getPrefixedTableName() {
        return prefixedName;
    }


    public String getCleanTableName() {
        return cleanName;
    }

    /** getter to column infos */
    public PersistenceColumnInfo[] getColumnInfos() {
        // Callers receive the internal array itself.
        return columnInfos;
    }

    /** returns primary key column name */
    public String getPkColumnName() {
        return pkColumn;
    }

    /** returns number of columns in the table */
    public int getColumnCount() {
        return columnInfos.length;
    }


    public boolean hasColumn(String name) {
        return nameMap.containsKey(name);
    }


    @Override
    public PersistenceColumnInfo getColumnByName(String name) {
        for (PersistenceColumnInfo tci : columnInfos) {
            if (tci.getName().equals(name)) {
                return tci;
            }
        }
        return null;
    }

    public ITablePersistenceStrategy getTablePersistenceStrategy() {
        return strategy;
    }


    public SqlPersistenceLayer getLayer() {
        return layer;
    }


    /**
     * Returns descriptors for all indexes specified for this table.
     *
     * @return
     */
    public TableIndex[] getTableIndexes() {
        return tableIndexes;
    }
}
