package com.garnolor.core.persistence.tools;

import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.db.SqlPersistenceLayer;
import com.garnolor.core.sql.database.DatabaseModule;
import com.garnolor.core.sql.database.DbModuleBean;
import com.garnolor.core.sql.database.TableColumn;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.core.sql.database.TemplateHelper;
import com.garnolor.core.sql.database.TypeMappingPatternCompiler;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.compare.Synchronizer;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table tools contain helper methods regarding table and columns.<br>
 * One can create scripts for table to be created or modified etc.
 */
public class TableTools {
	/**
	 * Database module that supplies the type mappings, mapping patterns and script templates for
	 * every method here.
	 */
	private DatabaseModule module;
	
	private TableTools(DatabaseModule module) {
		this.module = module;
	}

        
	public static TableTools createInstance(DatabaseModule module) throws SQLException {
		return new TableTools(module);
	}

	public static TableTools createInstance(SqlPersistenceLayer layer) throws SQLException {
		return createInstance(layer.getDatabaseModule());
	}

        public static TableTools createInstance(IConnection c) throws SQLException {
                return createInstance(determineModule(c));
        }

private static DatabaseModule determineModule(IConnection c) {
        // TODO: discover the module
        throw new IllegalStateException("not implemented yet");        
    }
    
        
	/**
	 * Creates table creation script for table with given name. This is created by default table script template specified in DB module.
	 * @param tableName table name
	 * @param columns column list
	 * @param indexes index definitions
	 * @param connection connection to database
	 * @return database dependent creation script
	 * @throws SQLException
	 */
	public String createTableScript(String tableName, List<TableColumn> columns, List<TableIndex> indexes, 
                                        IConnection connection) throws SQLException {
		// The template helper is built per call from the given connection's driver metadata, so
		// scripts follow that connection's driver.
		TemplateHelper th = new TemplateHelper(module, connection.getDriverMetadata());
		String tableScript = th.createCreateScript(tableName, columns);
		StringBuffer sb = new StringBuffer(tableScript);
		if(indexes != null && indexes.size() > 0) {
			// With no existing indexes to drop and none changed, every given index is emitted as
			// new. A null or empty index list adds nothing after the create script.
			Set<TableIndex> indexSet = Collections.emptySet();
			Map<TableIndex, TableIndex> mapChanged = Collections.emptyMap();
			th.appendIndexAlterScripts(sb, tableName, indexSet, mapChanged, indexes);
		}
		return StringUtil.trimToNull(sb.toString());
	}
	
	/**
	 * Pairs database columns (left) with requested columns (right) by upper-cased name. The
	 * matcher then decides whether a pair counts as unchanged. A null or unsupported mode is only
	 * detected when the first pair is matched, not here.
	 */
	private Synchronizer<TableColumn, TableColumn> createAlterSynchronizer(final PersistenceProcessingMode mode) {
		Synchronizer.IIdentityMatcher<TableColumn, TableColumn> identity = new Synchronizer.IIdentityMatcher<TableColumn, TableColumn>() {
			public boolean matches(TableColumn left, TableColumn right) {
				AssertUtil.assertNotNull(mode, "mode must not be null");
				
				String leftName = left.getName();
				String rightName = right.getName();
                                // Both types go through the generic mapping patterns first, so two
                                // database-specific spellings of one generic type compare as
                                // equal.
                                String leftType = TableTools.this.mapToGenericType(left.getType());
                                String rightType = TableTools.this.mapToGenericType(right.getType());
				if(!leftName.equalsIgnoreCase(rightName)) return false;
				// In ALTER_COLUMNS mode a type difference never makes a pair unmatched. Only
				// ALTER_ALL also compares the mapped types, ignoring case.
				if(PersistenceProcessingMode.ALTER_COLUMNS.equals(mode)) {
					// if name is equal in case of changing columns return true
					return true;
				} else {
					if(PersistenceProcessingMode.ALTER_ALL.equals(mode)) {
						// if we have alter all mode, include type on changing
						if(leftType.equalsIgnoreCase(rightType)) return true;
						return false;
					} else {
						throw new IllegalStateException("Unsupported mode in table synchronizing: " + mode.name());
					}
				}
			}
		};
                 
		Synchronizer.ISyncKey<TableColumn, TableColumn, String> nameKey = new Synchronizer.ISyncKey<TableColumn, TableColumn, String>() {
			public String getLeftKey(TableColumn left) {
				return StringUtil.toUpperCaseSafe(left.getName());
			}
			public String getRightKey(TableColumn right) {
				return StringUtil.toUpperCaseSafe(right.getName());
			}
		};
		return new Synchronizer<TableColumn, TableColumn>(identity, nameKey);
	}
	/**
	 * Compares the two name lists as multisets, ignoring case and order. A null array counts as
	 * empty. Each match removes one occurrence, so duplicates must also agree: {"a","B"} vs
	 * {"b","A"} is true, but {"A","A"} vs {"A","B"} is false.
	 */
	private boolean compareColumnNames(String[] leftColumns, String[] rightColumns) {
		List<String> lNames = new ArrayList<String>();
		if(leftColumns != null) {
			for(int i = 0; i < leftColumns.length; i++) {
				lNames.add(StringUtil.toUpperCaseSafe(leftColumns[i]));
			}
		}
		List<String> rNames = new ArrayList<String>();
		if(rightColumns != null) {
			for(int i = 0; i < rightColumns.length; i++) {
				rNames.add(StringUtil.toUpperCaseSafe(rightColumns[i]));
			}
		}
		if(lNames.size() != rNames.size()) return false;
		for(int i = 0; i < lNames.size(); i++) {
			String lName = lNames.get(i);
			if(!rNames.contains(lName)) return false;
			rNames.remove(lName);
		}
		return true;
	}
	/**
	 * Two indexes match only when names are equal ignoring case and they cover the same columns. A
	 * renamed or re-columned index is therefore not matched.
	 */
	private Synchronizer<TableIndex, TableIndex> createIndexAlterSynchronizer(final PersistenceProcessingMode mode) {
		Synchronizer.IIdentityMatcher<TableIndex, TableIndex> matcher = new Synchronizer.IIdentityMatcher<TableIndex, TableIndex>() {
			public boolean matches(TableIndex lIndex, TableIndex rIndex) {
				if(!lIndex.getName().equalsIgnoreCase(rIndex.getName())) return false;
				return compareColumnNames(lIndex.getColumnNames(), rIndex.getColumnNames());
			}
		};
		Synchronizer.ISyncKey<TableIndex, TableIndex, String> nameKey = new Synchronizer.ISyncKey<TableIndex, TableIndex, String>() {
			public String getLeftKey(TableIndex left) {
				return StringUtil.toUpperCaseSafe(left.getName());
			}
			public String getRightKey(TableIndex right) {
				return StringUtil.toUpperCaseSafe(right.getName());
			}
		};
		return new Synchronizer<TableIndex, TableIndex>(matcher, nameKey);
	}
	/**
	 * Each name-to-type entry read from the database becomes one column. Order follows the map's
	 * iteration order.
	 */
	private Collection<TableColumn> makeTableColumns(Map<String, String> columns) {
		List<TableColumn> out = new ArrayList<TableColumn>();
		for(Map.Entry<String, String> entry : columns.entrySet()) {
			out.add(new TableColumn(entry.getKey(), entry.getValue()));
		}
		return out;
	}
	
	/**
	 * Creates script to alter database table with name specified based on addition/modification of columns/indexes.
	 * All necessary metadata about columns/indexes currently present in database are read from metadata. 
	 * @param tableName table name
	 * @param columns column list
	 * @param indexes index definitions
	 * @param mode processing mode
	 * @param connection connection to database
	 * @return database dependent alter script
	 * @throws SQLException 
	 */
	public String createAlterTableScript(String tableName, List<TableColumn> columns, List<TableIndex> indexes, 
                                            PersistenceProcessingMode mode, IConnection connection) throws SQLException {
                
        // Left side is what the database holds, right side is what is requested.
        IDriverMetadata driverMetadata = connection.getDriverMetadata();
                
		TemplateHelper templateHelper = new TemplateHelper(module, driverMetadata);
				
		// process columns
		Map<String, String> tblCols = SqlUtils.readTableColumns(tableName, module.getNonParametricTypes(), connection);
		Collection<TableColumn> dbCols = makeTableColumns(tblCols);
		Synchronizer<TableColumn, TableColumn> colSync = createAlterSynchronizer(mode);
		// Arguments go in the order database-only columns, matched columns, requested-only
		// columns. Swapping the two synchronize arguments swaps the first and last groups.
		Synchronizer.SyncResult<TableColumn, TableColumn> colResult = colSync.synchronize(dbCols,  columns);
		String columnAlterScript = templateHelper.createAlterScript(tableName, 
				colResult.getOnlyLeft(), colResult.getMatched().values(), colResult.getOnlyRight());
		
		StringBuffer sb = new StringBuffer(columnAlterScript);
		// Indexes are read and compared only in ALTER_ALL mode. ALTER_COLUMNS leaves existing
		// indexes untouched, and index statements always follow the column statements.
		if(PersistenceProcessingMode.ALTER_ALL.equals(mode)) {
			Map<String, List<String>> dbIndexMap = SqlUtils.readTableIndexes(tableName, connection);
			Collection<TableIndex> dbIndexes = toTableIndexes(dbIndexMap);
			Synchronizer<TableIndex, TableIndex> indexSync = createIndexAlterSynchronizer(mode);
			Synchronizer.SyncResult<TableIndex, TableIndex> indexResult = indexSync.synchronize(dbIndexes, indexes);
			templateHelper.appendIndexAlterScripts(sb, tableName, indexResult.getOnlyLeft(), 
					indexResult.getMatched(), indexResult.getOnlyRight());
		}

		return StringUtil.trimToNull(sb.toString());
	}
	
	private Collection<TableIndex> toTableIndexes(Map<String, List<String>> indexes) {
		List<TableIndex> tis = new ArrayList<TableIndex>();
		for(Map.Entry<String, List<String>> entry : indexes.entrySet()) {
			List<String> colNames = entry.getValue();
			// Index column lists read from the database are turned into arrays in the order given
			// by the metadata.
			tis.add(createTableIndex(entry.getKey(), colNames.toArray(new String[colNames.size()])));
		}
		return tis;
	}
	
	/**
	 * Creates table column for given name, persistence type and size. The dbType can be null or non-null.
	 * If it is null, the database type will be constructed from pType and size. If it is non-null, it will be
	 * directly put into TableColumn object. 
	 * 
	 */
	public TableColumn createColumn(String name, PersistenceColumnType pType, int size, int precision, String dbType) {
		// A non-null dbType wins: pType, size and precision are then ignored.
		String effType = dbType;
		if(dbType == null) {
			effType = mapToDbType(pType, size, precision);
		}
		return new TableColumn(name, effType);
	}
	
	/**
	 * Creates table column for given name and persistence type. Database type will be constructed immediately and does not have to change anymore.
	 * @param name column name.
	 * @param pType persistence type.
	 * @return table column.
	 */
	public TableColumn createColumn(String name, PersistenceColumnType pType) {
		return createColumn(name, pType, DbModuleBean.NO_VALUE, DbModuleBean.NO_VALUE, null);
	}
	
	/**
	 * Creates index for table. 
	 * @param indexName index name
	 * @param columnNames column names
	 * @return table index
	 */
	public TableIndex createTableIndex(String indexName, String[] columnNames) {
		return new TableIndex(indexName, columnNames);
	}
	
	/**
	 * Maps persistence type (and additional parameters) into database dependent type.
	 * @param persistenceType persistence type
	 * @param size size
	 * @param precision precision
	 * @return database dependent type
	 */
	public String mapToDbType(PersistenceColumnType persistenceType, int size, int precision) {
		String pTypeName = persistenceType.name();
		// Mappings are looked up by the enum constant's name. A constant without an entry in the
		// module file fails here with IllegalStateException rather than returning null.
		DbModuleBean.PersistenceTypeMapping mapping = module.getPersistenceMapping(pTypeName);
		if(mapping == null) throw new IllegalStateException(MessageFormat.format("Cannot find mapping for persistence type ''{0}'' (invalid/obsolete DB module file?)", pTypeName));
		return mapping.process(size, precision);
	}
        
        /**
         * Patterns are tried in array order and the first non-null result wins, so earlier
         * patterns take precedence. With no patterns, or none matching, the input comes back
         * unchanged.
         */
        private String mapFromPatterns(TypeMappingPatternCompiler.TypeMappingPattern[] patterns, String value) {
            if(patterns != null) {
                for(int i = 0; i < patterns.length; i++) {
                    String output = patterns[i].process(value);
                    if(output != null) {
                        return output;
                    }
                }
                // otherwise use initial value
            }
            return value;           
        }
        /** 
         * Maps database dependent type to generic database type.
         * @param type input type
         * @return generic type
         */
        public String mapToGenericType(String type) {
            return mapFromPatterns(module.getGenericMappingPatterns(), type);
        }
        
        /**
         * Maps database type to DQC type.
         * @param dbType database type
         * @return DQC type
         */
        public String mapToDQCType(String dbType) {
            return mapFromPatterns(module.getDqcMappingPatterns(), dbType);
        }
}
