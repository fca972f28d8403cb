/*
 * Shared base for table persistence strategies: it builds and runs the scripts that create or
 * alter a table, and it builds prepared statements whose parameters are bound by column-specific
 * JDBC strategies. ensureTable chooses between create and alter. Both paths prefix the declared
 * index names with the layer prefix, put a primary-key index first, and hand the mapper's columns
 * to TableTools to build the script. Aggregation queries pass through the layer's command
 * customizer before they are prepared, and their rows are read back into maps. When process is
 * false, scripts are only printed.
 */
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.PersistenceRuntimeParameters;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;
import com.garnolor.core.persistence.command.customizer.SqlCommandCustomizer;
import com.garnolor.core.persistence.db.access.ITablePersistenceStrategy;
import com.garnolor.core.persistence.db.access.PersistenceMapperHelper;
import com.garnolor.core.persistence.db.blob.BlobResultSetDescriptor;
import com.garnolor.core.persistence.tools.TableTools;
import com.garnolor.core.sql.database.CommandSequence;
import com.garnolor.core.sql.database.CommandSequenceResult;
import com.garnolor.core.sql.database.ConnectionHelper;
import com.garnolor.core.sql.database.DatabaseModule;
import com.garnolor.core.sql.database.TableColumn;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDriverMetadata;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class for table persistence strategies.
 */
public abstract class DbPersistenceStrategyBase implements ITablePersistenceStrategy {

    /** Primary key index name postfix. */
    public static final String PK_INDEX_SUFFIX = "_PK";

    /** do we want to dump SQL scripts to stdout */
    protected final boolean displaySqlCommands = PersistenceRuntimeParameters.isDisplaySqlCommands();

    protected DbTable table;
    protected TableTools tableTools;
    /**
     * Holds the column layout and the per-column JDBC strategies; this class never assigns it, yet
     * collectPhysicalColumns, prepareAndFillCommand and getMapper read it.
     */
    protected PersistenceMapperHelper mapper;

    /**
     * Creates the strategy for given table.
     * @param table
     * @throws SQLException
     */
    public DbPersistenceStrategyBase(DbTable table) throws SQLException {
        this.table = table;

        // TableTools is created for the layer's database module, and every create and alter script
        // below comes from it.
        tableTools = TableTools.createInstance(table.getLayer().getDatabaseModule());
    }

    protected void ensureTable(IConnection conn, PersistenceProcessingMode mode, boolean process) throws SQLException {
        IDriverMetadata driverMeta = conn.getDriverMetadata();
        // The quoted name is used for the existence check and passed to alterTable, but the alter
        // script is built from the unquoted prefixed name.
        String quotedTableName = driverMeta.quoteIdentifier(table.getPrefixedTableName());
        if (conn.getDriverMetadata().tableExists(quotedTableName)) {
            alterTable(conn, quotedTableName, mode, process);
        }
        else {
            createTable(conn, process);
        }
    }

    /**
     * Creates the name for PK index.
     * By default, layer prefix + clean table name + _PK.
     * @return name of PK index
     */
    private String makeDefaultPkIndexName() {
        // With layer prefix "T_" and clean name "ORDERS" this yields "T_ORDERS_PK".
        return makePrefixedIndexName(table.getCleanTableName() + PK_INDEX_SUFFIX);
    }


    /**
     * Add index on PK column - use default ID column name.
     * @param indexes
     * @param tt
     */
    private List<TableIndex> addPkIndex(List<TableIndex> indexes, TableTools tt) {
        String pkIdxName = makeDefaultPkIndexName();

        // Names are compared after prefixing and ignoring case, so a declared index "orders_pk"
        // becomes "T_orders_pk", collides with "T_ORDERS_PK" and raises IllegalArgumentException.
        for (TableIndex index : indexes) {
            if (pkIdxName.equalsIgnoreCase(index.getName())) {
                throw new IllegalArgumentException("Index definition '" + index.getName() + "' collides with layer's default ID index.");
            }
        }

        List<TableIndex> out = new ArrayList<TableIndex>();

        // The primary-key index always comes first in the returned list and covers the single
        // column named by the table's primary key.
        out.add(tt.createTableIndex(pkIdxName, new String[] {table.getPkColumnName()}));
        out.addAll(indexes);
        return out;
    }

    /**
     * Create prefixed index name from given index name.
     * @param indexName
     * @return
     */
    private String makePrefixedIndexName(String indexName) {
        return table.getLayer().getPrefix() + indexName;
    }

    /**
     * Creates new list of indexes, where the index name is prefixed.
     * @param indexes
     * @return
     */
    private List<TableIndex> translateIndexNames(List<TableIndex> indexes) {
        if (indexes == null) {
            return null;
        }

        List<TableIndex> out = new ArrayList<TableIndex>();
        for(TableIndex ti : indexes) {
            // New TableIndex objects are built, so the table's own index array keeps its
            // unprefixed names and each call prefixes them once from scratch.
            out.add(new TableIndex(makePrefixedIndexName(ti.getName()), ti.getColumnNames()));
        }
        return out;
    }

    @Override
    public void createTable(IConnection connection, boolean process) throws SQLException {
        DatabaseModule module = table.getLayer().getDatabaseModule();

        // Order matters: names are prefixed before addPkIndex, so its collision check sees the
        // same prefixed form as the default PK index name.
        List<TableIndex> indexes = translateIndexNames(Arrays.asList(table.getTableIndexes()));

        indexes = addPkIndex(indexes, tableTools);

        indexes = filterValidIndexes(indexes);

        String script = tableTools.createTableScript(table.getPrefixedTableName(), collectPhysicalColumns(), indexes, connection);
        if (script == null) {
            throw new IllegalStateException("script to create table " + table.getPrefixedTableName() + "is <null>");
        }

        ConnectionHelper ch = module.createConnectionHelper(connection);

        // Printed before the process check, so in no-modify mode the script is shown but never
        // executed.
        writeOut("table '"+table.getPrefixedTableName()+"' not found, creating table:", script, process);

        if (! process) {
            return;
        }

        CommandSequence cs = ch.createCommandSequenceForScript(script);

        CommandSequenceResult result = cs.execute();
        // A failed command sequence carries its SQLException, which is thrown unchanged to the
        // caller.
        if (!result.isOk()) {
            // re-throw
            throw result.getException();
        }
    }

    @Override
    public void alterTable(IConnection connection, String name, PersistenceProcessingMode mode, boolean process) throws SQLException {
        List<TableColumn> modelColumns = collectPhysicalColumns();

        List<TableIndex> indexes = translateIndexNames(Arrays.asList(table.getTableIndexes()));

        indexes = addPkIndex(indexes, tableTools);

        indexes = filterValidIndexes(indexes);

        String alterScript = tableTools.createAlterTableScript(table.getPrefixedTableName(), modelColumns, indexes, mode, connection);
        // A null script skips both printing and execution.
        if (alterScript != null) {
            writeOut("altering table", alterScript, process);

            if (!process)
                return;

            ConnectionHelper ch = table.getLayer().getDatabaseModule().createConnectionHelper(connection);
            CommandSequence seq = ch.createCommandSequenceForScript(alterScript);

            CommandSequenceResult result = seq.execute();
            if (!result.isOk()) {
                // re-throw
                throw result.getException();
            }
        }
    }


    @Override
    public List<TableColumn> collectPhysicalColumns() {
        return mapper.getColumns();
    }


    /**
     * Prepares SQL command.
     * Initializes each SQL command parameter with given value.
     * Corresponding strategy is selected based on the model column name.
     *
     * @param connection SQL connection
     * @param sqlCommand command to prepare
     * @param parameters array of parameter values
     * @param names
     * @return
     * @throws SQLException
     * @throws IllegalStateException if strategy for model name is not found.
     */
    protected PreparedStatement prepareAndFillCommand(IConnection connection, String sqlCommand, List<String> names,
            List<Object> parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sqlCommand);

        // Names and parameters are walked in parallel with 1-based JDBC positions: names ["A","B"]
        // with values [5,"x"] bind 5 at position 1 through A's strategy and "x" at position 2
        // through B's. The names list must be at least as long as the parameters list. A null
        // parameter list leaves the statement unbound.
        if (parameters != null) {
            Iterator<Object> it = parameters.iterator();
            Iterator<String> itNames = names.iterator();
            int i = 1;
            while (it.hasNext()) {
                String modelName = itNames.next();
                Object param = it.next();

                IJdbcIOStrategy strategy = mapper.getStrategyForModelName(modelName);
                if (strategy == null) {
                    throw new IllegalStateException("Cannot find strategy for model column name '" + modelName + "' ");
                }

                // How the value is set on the statement is decided by the strategy found for the
                // column's model name, not here.
                strategy.toSqlStatement(i, param, statement);
                i++;
            }
        }

        return statement;
    }

    /**
     * Extracts SQL aggregation results.
     * @param rsd
     * @param aggs
     * @return
     * @throws SQLException
     */
    protected List<AggregationResultRow> extractSqlAggResults(BlobResultSetDescriptor rsd, AggregationDefinition[] aggs) throws SQLException {
        List<AggregationResultRow> rows = new ArrayList<AggregationResultRow>();
        while (rsd.next()) {
            Map<String, Object> map = new HashMap<String, Object>();
            // The leading columns are the aggregation results in definition order, and the rest
            // are keyed by their own names. With 2 aggregations and 4 columns, columns 0 and 1 go
            // under the aggregation keys and columns 2 and 3 under their column names.
            for(int i = 0; i < aggs.length; i++) {
                map.put(aggs[i].getKey(), rsd.readFromResultSet(i));
            }
            for(int i = aggs.length; i < rsd.getColumnCount(); i++) {
                map.put(rsd.getColumnName(i), rsd.readFromResultSet(i));
            }
            rows.add(new AggregationResultRow(map));
        }
        return rows;
    }

    /**
     * Prepares aggregation SQL query.<br>
     *
     * @param values Collection of aggregation definitions
     * @param columns Collection of group by columns
     * @param limiters
     * @return
     * @throws SQLException
     */
    protected PreparedStatement prepareSQLAggregationQuery(DbTableAccessor accessor, List<AggregationDefinition> values, List<String> columns,
            Map<String, Object> limiters) throws SQLException {
        // The transaction's connection is used and not closed here; the returned statement stays
        // bound to it.
        IConnection c = accessor.getTransaction().getConnection();
        IDriverMetadata driverMeta = c.getDriverMetadata();

        List<Object> limValues = new ArrayList<Object>();
        List<String> limNames = new ArrayList<String>();
        if (limiters != null) {
            // Names and values are copied in one pass over the map, so the placeholder order in
            // the script matches the binding order in prepareAndFillCommand.
            for (Map.Entry<String, Object> entry : limiters.entrySet()) {
                limNames.add(entry.getKey());
                limValues.add(entry.getValue());
            }
        }

        String[] aLimNames = limNames.toArray(new String[limNames.size()]);
        String[] aColumns = columns.toArray(new String[columns.size()]);
        AggregationDefinition[] aAggValues = values.toArray(new AggregationDefinition[values.size()]);

        String aggScript = TableAccessorScriptUtils.createRowAggregationScript(table.getPrefixedTableName(), aAggValues, aColumns, aLimNames, driverMeta);

        SqlCommandCustomizer customizer = accessor.getTransaction().getLayer().getCommandCustomizer();
        // The customizer's rules rewrite the generated SQL before it is prepared, so configured
        // replacements apply to aggregation queries too.
        aggScript = customizer.customize(aggScript);

        return prepareAndFillCommand(c, aggScript, limNames, limValues);
    }

    private void writeOut(String label, String value, boolean process) {
        // With process false, a no-modify banner and the script are printed; with process true,
        // the script is printed only when SQL display is enabled, and otherwise nothing is
        // printed.
        if (!process || displaySqlCommands) {
            if (!process) {
                System.out.println(" === Persistence 'noModify' mode - " + label + " === ");
            }
            System.out.println(value);
        }
    }

    @Override
    public PersistenceMapperHelper getMapper() {
        return mapper;
    }
}
