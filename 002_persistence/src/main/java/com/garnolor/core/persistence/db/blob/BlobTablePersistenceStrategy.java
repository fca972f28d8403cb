/*
 * Stores a table's rows so that columns configured as BLOB are packed together into one binary
 * storage column, while all other columns map to ordinary SQL columns. The constructor splits the
 * columns using the layer setup, ensures the table exists, records string size limits and composes
 * insert, update and delete scripts once. Finds bind only plain keys in SQL, and
 * validateFindResultEntry then compares BLOB-field filters against the decoded values. Aggregation
 * runs in SQL when every referenced column is plain and otherwise in Java over a full find. Writes
 * are queued by a batched flusher whose three persisters bind parameters in the same column order
 * used to build the scripts.
 */
package com.garnolor.core.persistence.db.blob;

import com.garnolor.core.persistence.IResultSetDescriptor;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.PersistenceRuntimeParameters;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;
import com.garnolor.core.persistence.aggregator.LocalAggregator;
import com.garnolor.core.persistence.command.customizer.SqlCommandCustomizer;
import com.garnolor.core.persistence.db.DbPersistenceStrategyBase;
import com.garnolor.core.persistence.db.DbTable;
import com.garnolor.core.persistence.db.DbTableAccessor;
import com.garnolor.core.persistence.db.ManagedRowWrapper;
import com.garnolor.core.persistence.db.OrderingDefinition;
import com.garnolor.core.persistence.db.TableAccessorScriptUtils;
import com.garnolor.core.persistence.db.access.IDbDataFlusher;
import com.garnolor.core.persistence.db.access.PersistenceMapperHelper;
import com.garnolor.core.persistence.db.access.PersistenceType;
import com.garnolor.core.persistence.db.access.PhysicalRowPersisterBase;
import com.garnolor.core.persistence.db.config.LayerPersistenceSetup;
import com.garnolor.core.persistence.db.config.PersistenceConfigHelper;
import com.garnolor.core.persistence.db.config.TablePersistenceSetup;
import com.garnolor.core.persistence.db.iterator.DbRowsIterator;
import com.garnolor.core.persistence.utils.PersistenceUtils;
import com.garnolor.core.sql.database.DatabaseModule;
import com.garnolor.core.sql.database.DbModuleBean;
import com.garnolor.core.sql.database.TableColumn;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.core.sql.database.TemplateHelper;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcBlobStrategy;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.stringtemplate.v4.ST;

/**
 * Persists plain columns as regular table columns and all BLOB-typed columns
 * together in a single BLOB storage column.
 */
public class BlobTablePersistenceStrategy  extends DbPersistenceStrategyBase {
		
	/**
	 * Name of the physical column that holds the serialized BLOB fields; it always comes after
	 * every plain column, so its parameter index is the plain column count plus one.
	 */
	public static final String BLOB_STORAGE_NAME = "ATCM_BL_DATA___";
    
	/**
	 * Columns that have no persistence type in the configuration, or that are found while the
	 * setup is null, stay plain.
	 */
	private final static PersistenceType DEFAULT_PERSISTENCE_TYPE = PersistenceType.PLAIN;

    /**
     * Shared empty defaults that aggregate substitutes for null arguments, so later code can
     * iterate without null checks.
     */
    private static final List<AggregationDefinition> EMPTY_DEFS = new ArrayList<AggregationDefinition>();
    private static final List<String> EMPTY_STR_LIST = new ArrayList<String>();
    private static final Map<String, Object> EMPTY_LIM_MAP = new HashMap<String, Object>();
	
	/**
	 * Composed once in the constructor and reused by every flusher that createDataFlusher creates.
	 */
	private final String rowInsertScript;
	private final String rowDeleteScript;
	private final String rowUpdateScript;
	    
    /**
    * Maps field names to the maximum character length of the target SQL type
    */
	private  final Map<String, Integer> charLimitMap = new CaseInsensitiveKeyMap();
	
	/**
	 * Matches a type like
	 * VARCHAR(100) and extracts the 100
	 */
	private static final Pattern typeSizePattern = Pattern.compile(".*\\(\\s*([0-9]*)\\s*\\)\\s*");
	
	/**
	 * Read once per instance; decides whether checkTextSize truncates an over-long string or
	 * throws.
	 */
	private boolean truncateStrings  = PersistenceRuntimeParameters.isTruncateStrings();
	
	/**
	 * Assigned by initializeMapper and records which model fields are packed into the storage
	 * column; it is null until then.
	 */
	private BlobHelper blobHelper; 
	
	public BlobTablePersistenceStrategy(DbTable table, LayerPersistenceSetup setup, PersistenceProcessingMode mode, boolean process)  throws SQLException {
		super(table);

        // Must run first, because the PK check, the size collection and the column-name collection
        // below all read blobHelper and mapper.
        initializeMapper(setup);
				
		// The update and delete statements bind the PK through the mapper's strategy, and the
		// mapper holds plain columns only, so a BLOB-typed PK is rejected here.
		if (blobHelper.isBlobField(table.getPkColumnName())) {
			throw new IllegalStateException("PK column '" + table.getPkColumnName() + "' is not of PLAIN type for table " +table.getCleanTableName());
		}
        
		// Runs on its own short-lived connection, before the scripts are composed.
		checkTableExists(mode, process);         
        
        initializeMaxTextSizes();
        
        String tableName = table.getPrefixedTableName();
        
        // Plain columns come in mapper order, followed by the storage column when one exists; the
        // fillStatement methods rely on exactly this order for parameter indexes.
        String[] physNames = collectPhysicalColumnNames();
        
        SqlCommandCustomizer cc =  table.getLayer().getCommandCustomizer();
        //compose insert, update and delete scripts now
        IConnection c = table.getLayer().createConnection();
        // This connection is used only to read driver metadata for the scripts, and the finally
        // block closes it even if composing a script throws.
        IDriverMetadata driverMeta = c.getDriverMetadata();
        try {
        	rowInsertScript = cc.customize(TableAccessorScriptUtils.createRowInsertScript(tableName, physNames,  driverMeta));
        	rowUpdateScript =  cc.customize(TableAccessorScriptUtils.createRowUpdateScript(tableName, physNames, table.getPkColumnName(), driverMeta));
        	rowDeleteScript = cc.customize(TableAccessorScriptUtils.createRowDeleteScript(tableName, table.getPkColumnName(), driverMeta));
        } finally {
        	SqlUtils.safeConnectionClose(c);
        }
    }

    /**
     * Opens a dedicated connection for ensureTable and closes it whether or not the check
     * succeeds.
     */
    public void checkTableExists(PersistenceProcessingMode mode, boolean process) throws SQLException {
		IConnection connection = table.getLayer().createConnection();
		try {
            ensureTable (connection, mode, process);
		} finally {
            SqlUtils.safeConnectionClose(connection);
        }
	}
			
	/**
	 * @param dbType
	 * @return the size declared in the type, or -1 if none is found
	 */
	private int findMaxSize(String dbType) {
		// The pattern must match the whole type, so "VARCHAR(100)" yields 100 and "VARCHAR( 255 )
		// " yields 255, while "VARCHAR" or "DECIMAL(10,2)" do not match and yield -1.
		if (dbType == null) return -1;
		Matcher m = typeSizePattern.matcher(dbType);
		if (m.matches()) {
			String val=  m.group(1);
			// "VARCHAR()" matches with an empty group, so parseInt throws and the method returns
			// -1.
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e){
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Collects maximum text sizes of plain string columns.
	 */
	private void initializeMaxTextSizes()  {
        // Only plain STRING columns whose mapped SQL type declares a size get an entry; all other
        // columns are never size-checked on write.
        for (PersistenceColumnInfo pci: table.getColumnInfos()) {
            if (!PersistenceColumnType.STRING.equals(pci.getType())) {
               continue;
            }
            if (blobHelper.isBlobField(pci.getName())) continue;
    		int maxSize = findMaxSize(mapper.getColumn(pci.getName()).getType());
    		if (maxSize != -1) {
    			charLimitMap.put(pci.getName(), maxSize);
    		}
        } 
	}

	/**
	 * 
	 * @param text
	 * @returns original string if it fits, or truncated string if it is too long and truncation is switched on
	 * @throws IllegalStateException if string is too long and truncation is not on
	 */
	private String checkTextSize(String columnName, String text, int maxSize) {
		if (text == null) return null;
		// Length is counted in Java chars. For example, with maxSize 5 the value "abcdefg" becomes
		// "abcde" when truncation is on, and otherwise causes an IllegalStateException. Both paths
		// print the full value to standard output.
		if (text.length() > maxSize) {
			System.out.println("Error in table '" + table.getPrefixedTableName() + "' - string data too long for column '" + columnName + "'\nmaxSize=" + maxSize
					+ ", currentValue=" + text.length());
			System.out.println("Data value: " + text);
			if (truncateStrings) {
				String newValue = text.substring(0, maxSize);
				System.out.println("String truncated to " +maxSize +" chars for value: " +text + "\n New value: "+newValue);
				return newValue;
			} else {
				throw new IllegalStateException("Data-size constraint violation");
			}
		} else {
			return text;
		}
	}

	
	private void initializeMapper (LayerPersistenceSetup setup) {
    	List<TableColumn> plainOnes = new ArrayList<TableColumn>();
    	blobHelper = new BlobHelper(BLOB_STORAGE_NAME);
    	// Table definitions are looked up by the clean table name, so the column types come from
    	// the matching setup entries.
    	TablePersistenceSetup[] persTables= PersistenceConfigHelper.findTableDefinitions(setup, table.getCleanTableName());
        for (PersistenceColumnInfo column: table.getColumnInfos()) {
        	PersistenceType pType = DEFAULT_PERSISTENCE_TYPE;
        	if (setup != null) {
        		PersistenceType fromConfig = PersistenceConfigHelper.findColumnPersistenceType(persTables, column.getName());
        		if (fromConfig != null) {
        			pType = fromConfig;
        		}	    		
        	}
        	
        	// Any type other than BLOB becomes a physical column built from the column's own type,
        	// size, precision and database type.
        	if (pType != PersistenceType.BLOB) {
            	plainOnes.add(tableTools.createColumn(column.getName(), column.getType(), column.getSize(), column.getPrecision(), column.getDbType()));
        	} else {
        		blobHelper.addBlobField(column);
        	}
        	
        }
    	// Because the mapper is built only from plain columns, its column names and JDBC
    	// strategies never include BLOB fields.
    	mapper = new PersistenceMapperHelper(table, plainOnes);    	
    }

	@Override
	public List<TableColumn> collectPhysicalColumns() {
		DatabaseModule module = table.getLayer().getDatabaseModule();
		// The SQL type of the storage column comes from the database module's mapping for the BLOB
		// persistence type.
		DbModuleBean.PersistenceTypeMapping mapping = module.getPersistenceMapping(PersistenceColumnType.BLOB.name());
		String blobType = mapping.process();
		List<TableColumn> cols = mapper.getColumns();
		// A table with no BLOB fields gets no storage column at all.
		if (blobHelper.hasBlobFields()) {
			cols.add(new TableColumn(BLOB_STORAGE_NAME, blobType));
		}
		return cols;
	}
	
	private String[] collectPhysicalColumnNames() {
		List<String> names = new ArrayList<String>();
		for (TableColumn tc : mapper.getColumns()) {
			names.add(tc.getName());
		}
		if (blobHelper.hasBlobFields()) {
			names.add(BLOB_STORAGE_NAME);
		}
		return names.toArray(new String[names.size()]);
	}
	
    @Override
    public Map<String, Object> extractRow(IResultSetDescriptor descriptor, boolean[] readConversion) throws PersistenceLayerException {
    	// Keys are case-insensitive, so a lookup by field name succeeds whatever case the driver
    	// reports for column names.
    	Map<String, Object> valueMap = new CaseInsensitiveKeyMap();
    	int i = 0;
		try {
			for (i = 0; i < descriptor.getColumnCount(); i++) {
				Object value = descriptor.readFromResultSet(i);
				String colName = descriptor.getColumnName(i);
				// The storage column is decoded into its individual fields, which are merged into
				// the same map as the plain columns; a null storage value adds none of those
				// fields, so their keys are absent from the row.
				if (blobHelper.isBlobStorageName(colName)) {
					if (value != null) {
						Map<String, Object> values = blobHelper.extractBlob((byte[])value, readConversion);
						valueMap.putAll(values);
					}	
				} else {
					valueMap.put(colName, value);
				}
			}
			return valueMap;
    	} catch (IOException e) {	
    		throw new PersistenceLayerException("IO problem extracting row", e);
    	} catch (SQLException e) {	
			// i still holds the index of the column that failed, so the message names that column.
			throw new PersistenceLayerException("SQL problem extracting data from table " + table.getPrefixedTableName() + " at index " + i +"("+descriptor.getColumnName(i) + ")", e);
		}
    }

	
	/**
	 * Divides searching parameters into 2 groups: those representing plain fields and those representing BLOB-based ones.
	 * 
	 * @param keys
	 * @param plainKeys
	 * @param blobKeys
	 */
	private void splitSearchKeys(Set<String> keys, List<String> plainKeys, List<String> blobKeys) {
		// Plain keys end up in the SQL WHERE clause; BLOB keys are checked later against the
		// decoded row values.
		for (String key: keys) {
			if (blobHelper.isBlobField(key)) {
				blobKeys.add(key);
				continue;
			}
			plainKeys.add(key);
		}
	}
	
	/**
	 * Ordering is compiled into the SQL, and BLOB fields have no physical column there, so sorting
	 * by one is refused before any query runs.
	 */
	private void validateOrdering(List<OrderingDefinition> ordering) throws PersistenceLayerException {
		if (ordering == null) return;
		for (OrderingDefinition def: ordering) {
			if (blobHelper.isBlobField(def.getFieldName())) {
				throw new PersistenceLayerException("Cannot sort by BLOB-based field '" + def.getFieldName() + "'");
			}
		}
	}
	
	/**
	 * Removes indexes that use columns that are BLOB-based.
	 * 
	 * @param indexes
	 * @return indexes using only plain columns
	 */
	@Override 
	public List<TableIndex> filterValidIndexes(List<TableIndex> indexes) {
		// A null or empty input yields a new empty list. An index is dropped if any one of its
		// columns is a BLOB field, because that field has no physical column to index.
		List<TableIndex> validOnes = new ArrayList<TableIndex>();
		if (indexes == null || indexes.size() == 0) return validOnes;
		for (TableIndex index: indexes) {
			boolean valid = true;
			for (String name: index.getColumnNames()) {
				if (blobHelper.isBlobField(name)) {
					valid = false;
					break;
				}
			}
			if (valid) validOnes.add(index);
		}
		return validOnes;
	}
	
	
	/**
	 * Executes the select using the database's paged select template.
	 * @param accessor
	 * @param template
	 * @param plainKeyNames
	 * @param attributes
	 * @param ordering
	 * @param offset
	 * @param count
	 * @param driverMeta
	 * @return
	 * @throws SQLException
	 */
	private ITableRowIterator findByPagedScript(DbTableAccessor accessor, ST template, List<String> plainKeyNames, Map<String, Object> attributes, List<OrderingDefinition> ordering, int offset, int count, IDriverMetadata driverMeta) throws SQLException {
		String selectScript;
		// The paged template may be shared, so reset, parameter setting and rendering are done
		// under its lock so that other threads cannot mix in their values.
		synchronized(template) {
			TemplateHelper.reset(template);
			template.add("offset", offset);
			template.add("count", count);
			selectScript  = TableAccessorScriptUtils.createRowSelectScript(template, table.getPrefixedTableName(), Arrays.asList(collectPhysicalColumnNames()), plainKeyNames, null, ordering, driverMeta);
		}
		SqlCommandCustomizer cc = accessor.getTable().getLayer().getCommandCustomizer();
        selectScript = cc.customize(selectScript); 
		if (PersistenceRuntimeParameters.isDisplaySqlCommands()) {
			System.out.println(" Find by paged script: \n " + selectScript);
		}
		// Offset and count are passed as 0 because the paged script itself already limits the
		// rows, so the iterator does not page a second time.
		return executeFind(accessor, selectScript, plainKeyNames, attributes, 0, 0);
	}
	
	
	private ITableRowIterator findByGeneric(DbTableAccessor accessor, ST template, List<String> plainKeyNames, Map<String, Object> attributes, List<OrderingDefinition> ordering, int offset, int count) throws SQLException {
		String selectScript;
		// The template here is created fresh for each call in find; paging is left to the iterator
		// through the offset and count passed to executeFind.
		synchronized(template) {
			TemplateHelper.reset(template);
			IDriverMetadata driverMeta = accessor.getTransaction().getConnection().getDriverMetadata();
			selectScript =  TableAccessorScriptUtils.createRowSelectScript(template, table.getPrefixedTableName(), Arrays.asList(collectPhysicalColumnNames()), plainKeyNames, null, ordering, driverMeta);
		}
		SqlCommandCustomizer cc = accessor.getTable().getLayer().getCommandCustomizer();
        selectScript = cc.customize(selectScript);
		return executeFind(accessor, selectScript, plainKeyNames, attributes, offset, count);		
	}
	
	/**
	 * Executes the select. Only plain keys are bound as filter values.
	 * 
	 * @param accessor
	 * @param selectScript
	 * @param plainKeys
	 * @param attributes
	 * @param offset
	 * @param count
	 * @return
	 */
	private ITableRowIterator executeFind(DbTableAccessor accessor, String selectScript, List<String> plainKeys, Map<String, Object> attributes, int offset, int count) throws SQLException { 
		ResultSet rs = null;
		PreparedStatement statement = null;
		BlobResultSetDescriptor rsd = null;
		// Values are collected in plainKeys order, the same order in which the script places its
		// placeholders.
		List<Object> plainValues = new ArrayList<Object>();
		for (String key: plainKeys) {		
			plainValues.add(attributes.get(key));
		}
		if (PersistenceRuntimeParameters.isDisplaySqlCommands()) {
			System.out.println("Executing find: " +  selectScript);
		}
        statement = prepareAndFillCommand(accessor.getTransaction().getConnection(), selectScript, plainKeys, plainValues);
        rs = statement.executeQuery();
        // The statement and result set stay open and pass to the returned iterator through the
        // descriptor.
        rsd = BlobResultSetDescriptor.create(rs, null, mapper, blobHelper);
		return new DbRowsIterator(accessor, rsd, attributes, offset, count);
	}
	
	/**
	 * 
	 * @see com.garnolor.core.persistence.db.DbPersistenceStrategyBase#find(com.garnolor.core.persistence.db.DbTableAccessor, 
	 *  java.util.Map, java.util.List, int, int)
	 */
	@Override
	public ITableRowIterator find(DbTableAccessor accessor, Map<String, Object> attributes, List<OrderingDefinition> ordering, int offset, int count)
			throws SQLException, PersistenceLayerException {
		validateOrdering(ordering);		
		// A null filter becomes an empty map, so no keys are bound and every row qualifies.
		if (attributes == null) {
			attributes = Collections.emptyMap();
		}
		Set<String> keys = attributes.keySet();
		List<String> plainKeys = new ArrayList<String>();
		List<String> blobKeys = new ArrayList<String>();
		splitSearchKeys(keys, plainKeys, blobKeys);
		
		DatabaseModule module = table.getLayer().getDatabaseModule();
		ST template = null;
		// The native paged script is used only when offset and count are both positive, no BLOB
		// key is filtered and the module supplies a template. BLOB filters remove rows after SQL,
		// so SQL paging would count rows that are later dropped. With offset 0 and count 10, the
		// generic path is taken.
		if (offset > 0 && count >0 && blobKeys.size()==0 && (template = module.getPagedSelectScript())!= null) {
			IDriverMetadata driverMeta = accessor.getTransaction().getConnection().getDriverMetadata();
			return findByPagedScript(accessor, template, plainKeys, attributes, ordering, offset, count, driverMeta);
		} else {
			template = TableAccessorScriptUtils.createSelectTemplate();
			return findByGeneric(accessor, template, plainKeys, attributes, ordering, offset, count);
		} 		
	}

	@Override
	public IResultSetDescriptor createResultSetDescriptor(ResultSet rs) throws PersistenceLayerException {
		try {
			return BlobResultSetDescriptor.create(rs, null, mapper, blobHelper);
		} catch (SQLException e) {
			throw new PersistenceLayerException("Error creating result set descriptor", e);
		}		
	}

	@Override
	public boolean validateFindResultEntry(Map<String, Object> row, Map<String, Object> filterValues) {
		// A null filter accepts every row.
		if (filterValues == null) return true;
		for (Map.Entry<String, Object> filterEntry : filterValues.entrySet()) {
			final String key = filterEntry.getKey();
			//double check field
			if (!row.containsKey(key)) return false;
			// Plain keys were already filtered in SQL and are only checked for presence here. For
			// the filter {NAME:"x", PAYLOAD:5}, NAME must merely be present, while a BLOB field
			// PAYLOAD must equal 5.
			if (blobHelper.isBlobField(key)) {
				//blob fields are not filtered by SQL, compare them here
				if (!ObjectUtils.objectsEqual(row.get(key), filterEntry.getValue())) {
					return false;
				}	
			}
		}
		return true;
	}
	
    /**
     * Always accepts; BLOB filtering happens in validateFindResultEntry.
     */
    public boolean validateIteratorRow(Map<String, Object> rowValues, Map<String, Object> allAttributes) {
    	//validation is in findResult entry Validation
    	return true;
    }

    private class RowInserter extends PhysicalRowPersisterBase {

		private RowInserter(String script) {
			super(script);
		}

		@Override
		public void fillStatement(PreparedStatement statement, ManagedRowWrapper row) throws  SQLException, PersistenceLayerException  {
			// Plain column i binds at index i+1 and the storage column binds at index length+1.
			// With plain columns [ID, NAME] and BLOB fields, ID binds at 1, NAME at 2 and the
			// storage column at 3.
			String[]columnNames = mapper.getColumnNames();
			for (int i=0; i < columnNames.length; i++) {
				Object value = row.getValue(columnNames[i]);
				IJdbcIOStrategy strategy = mapper.getStrategyForModelName(columnNames[i]);							
				// Only String values of columns that have a recorded limit are checked; every
				// other value is bound unchanged.
				if (charLimitMap.containsKey(columnNames[i]) && value instanceof String) {
					value = checkTextSize(columnNames[i], (String)value, charLimitMap.get(columnNames[i]));
				}
				strategy.toSqlStatement(i + 1, value, statement);
			}
			//set BLOB value
			if (blobHelper.hasBlobFields()) {
				// All BLOB fields of the row are serialized into one value for the storage column.
				JdbcBlobStrategy.INSTANCE.toSqlStatement(columnNames.length + 1, blobHelper.prepareBlobValue(row), statement);							
			}
		}
	}

	private class RowUpdater extends PhysicalRowPersisterBase {

		public RowUpdater(String script) {
			super(script);
		}

		@Override
		public void fillStatement(PreparedStatement statement, ManagedRowWrapper row) throws SQLException, PersistenceLayerException {			
			// Binds the SET part in the same order as the insert, including the PK column, which
			// is itself a plain column.
			String[] columnNames = mapper.getColumnNames();
			for (int i=0; i < columnNames.length; i++) {
				Object value = row.getValue(columnNames[i]);				
				IJdbcIOStrategy strategy = mapper.getStrategyForModelName(columnNames[i]);
				if (charLimitMap.containsKey(columnNames[i]) && value instanceof String) {
					value = checkTextSize(columnNames[i], (String)value, charLimitMap.get(columnNames[i]));
				}
				strategy.toSqlStatement(i+1, value, statement);				
			}
			int currIndex = columnNames.length+1;
			if (blobHelper.hasBlobFields()) {
				JdbcBlobStrategy.INSTANCE.toSqlStatement(currIndex, blobHelper.prepareBlobValue(row), statement);
				currIndex++;
			}
			// The PK binds after the SET values for the WHERE clause. With two plain columns it
			// binds at 4 when a storage column exists and at 3 when none does.
			IJdbcIOStrategy strategy = mapper.getStrategyForModelName(table.getPkColumnName());
			strategy.toSqlStatement(currIndex, row.getPkValue(), statement);			
		}
	}

	private class RowDeleter extends PhysicalRowPersisterBase {

		public RowDeleter(String script) {
			super(script);
		}

		@Override
		public void fillStatement(PreparedStatement statement, ManagedRowWrapper row) throws  SQLException {
			// The delete script has a single placeholder, the PK, at index 1.
			IJdbcIOStrategy strategy = mapper.getStrategyForModelName(table.getPkColumnName());
			strategy.toSqlStatement(1, row.getPkValue(), statement);
		}
	}

    /**
     * A BLOB field used as an aggregation column, a group-by column or a limiter key returns
     * false, which sends aggregate to the Java path.
     */
    private boolean checkAggregateColumnsAllPlain(List<AggregationDefinition> definitions, List<String> grpColumns,
			Map<String, Object> limiters) {
		for (AggregationDefinition def : definitions) {
			if (blobHelper.isBlobField(def.getColumn())) {
				return false;
			}
		}
		if (!checkGroupByAllPlain(grpColumns)) {
			return false;
		}
		for (Map.Entry<String, Object> entry : limiters.entrySet()) {
			if (blobHelper.isBlobField(entry.getKey())) {
				return false;
			}
		}
		//all aggregation, grouping and limiter columns are plain
		return true;
	}


	private boolean checkGroupByAllPlain(List<String> grpColumns) {
		for (String grpBy : grpColumns) {
			if (blobHelper.isBlobField(grpBy)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Aggregates rows using the LocalAggregator. A normal iterator is used. If columns to be aggregated or grouped by are BLOB based it's
	 * better to aggregate in java than natively. 
	 * @param values
	 * @param columns
	 * @param attrs
	 * @return
	 */
	private List<AggregationResultRow> aggregateInternally(DbTableAccessor accessor, List<AggregationDefinition> values, List<String> columns, Map<String, Object> attrs) throws SQLException, PersistenceLayerException {
        // Definitions are validated before any query runs, so invalid ones fail without reading
        // rows.
        LocalAggregator aggregator = new LocalAggregator(values, columns, table);
        List<String> errors = aggregator.validate();
        if (errors.size() > 0) {
            throw new PersistenceLayerException(PersistenceUtils.composeAggregationMsgs(errors));
        }
		// Reads every matching row with no ordering, offset 0 and count -1; BLOB limiters are
		// applied by the same row filtering that find uses.
		ITableRowIterator iterator = find(accessor, attrs, null, 0, -1);
		return aggregator.aggregate(iterator);
	}

	/**
	 * Aggregates in the database through SQL.
	 * @param aggregations
	 * @param columns
	 * @param limiters
	 * @return
	 */
	private List<AggregationResultRow> aggregateBySQL(DbTableAccessor accessor, List<AggregationDefinition> aggregations, List<String> columns, Map<String, Object> limiters) throws PersistenceLayerException {
		ResultSet rs = null;
		BlobResultSetDescriptor rsd = null;
		PreparedStatement ps = null;
		// The array copy of the definitions is passed to extractSqlAggResults to read the
		// aggregated values.
		AggregationDefinition[] aAggValues = aggregations.toArray(new AggregationDefinition[aggregations.size()]);
		try {
			ps = prepareSQLAggregationQuery(accessor, aggregations, columns, limiters);
			rs = ps.executeQuery();
			rsd = BlobResultSetDescriptor.create(rs, aggregations, mapper, blobHelper);
			return extractSqlAggResults(rsd, aAggValues);
		} catch (SQLException e) {
			throw new PersistenceLayerException("Error processing SQL aggregation", e);
		} finally {
			// The descriptor is closed only if it was created, and the statement is closed on
			// every path, including failure.
			if (rsd != null) {
				rsd.close();
			}
			SqlUtils.safeStatementClose(ps);
		}
	}

    @Override
    public List<AggregationResultRow> aggregate(DbTableAccessor accessor, List<AggregationDefinition> aggValues, List<String> columns, Map<String, Object> attrs) throws PersistenceLayerException, SQLException {
        // Null arguments become the shared empty defaults, so the plain-column check and both
        // aggregation paths can iterate them directly.
        if (aggValues == null) aggValues = EMPTY_DEFS;
        if (columns == null) columns = EMPTY_STR_LIST;
        if (attrs == null) attrs = EMPTY_LIM_MAP;

        if (checkAggregateColumnsAllPlain(aggValues, columns, attrs)) {
            return aggregateBySQL(accessor, aggValues, columns, attrs);
        } else {
        	return aggregateInternally(accessor, aggValues, columns, attrs);
        }

    }

    @Override
    public IDbDataFlusher createDataFlusher(IConnection c) throws SQLException {
        return new BatchedDataFlusher(c);
    }

    private class BatchedDataFlusher implements IDbDataFlusher {

		private RowInserter inserter;
		private RowUpdater updater;
		private RowDeleter deleter;
		
        /**
         * All three persisters are prepared on the same connection when the flusher is created,
         * whether or not rows of each kind are later queued.
         */
        public BatchedDataFlusher(IConnection c) throws  SQLException {
        	inserter = new RowInserter(rowInsertScript);
        	updater = new RowUpdater(rowUpdateScript);        		
        	deleter = new RowDeleter(rowDeleteScript);
        	inserter.init(c);
        	updater.init(c);
        	deleter.init(c);
        }

        @Override
        public void deleteRow(ManagedRowWrapper row) throws SQLException, PersistenceLayerException {
        	// Rows are only queued here; the statements run when finish is called.
        	deleter.putToBatch(row);
        }


        /**
         * Collects an SQL failure into sb instead of throwing, so the remaining persisters still
         * finish.
         */
        private void safeFinish(PhysicalRowPersisterBase persister, StringBuilder sb) {
        	try {
        		persister.finish();
        	} catch (SQLException e) {
        		if (sb.length() > 0) {
        			sb.append(",\n");
        		}
        		sb.append(SqlUtils.getReadableMessage(e));
        	}
		}
        
        @Override
        public void finish() throws SQLException {
        	StringBuilder sb = new StringBuilder();
        	safeFinish(inserter, sb);
        	safeFinish(updater, sb);
        	safeFinish(deleter, sb);        	
            if (sb.length() > 0) {
                throw new SQLException(sb.toString());
            }
        }

        @Override
        public void insertRow(ManagedRowWrapper row) throws SQLException, PersistenceLayerException {
        	inserter.putToBatch(row);            	
        }

        @Override
        public void updateRow(ManagedRowWrapper row) throws SQLException, PersistenceLayerException {
        	updater.putToBatch(row);
        }
    }
}
