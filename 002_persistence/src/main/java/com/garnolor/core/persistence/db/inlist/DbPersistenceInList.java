/*
 * Compares a list of keys against a database table through a list-data table keyed by list id.
 * Each key passed to addRequest is batch-inserted under this list's id together with a running
 * index. Two prepared queries then join or anti-join that data against the table on the binding
 * column. Instances come only from createInList, which checks the binding column and registers the
 * list with the in-list manager, and dispose ends that registration. getMatched returns table rows
 * whose binding value is in the list, paired with the matching request's index and ordered by it,
 * while getUnmatched returns rows whose binding value is absent; both can be restricted by
 * attribute values that map to physical columns.
 */
package com.garnolor.core.persistence.db.inlist;

import com.garnolor.core.persistence.IPersistenceInList;
import com.garnolor.core.persistence.IResultSetDescriptor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceRuntimeParameters;
import com.garnolor.core.persistence.command.customizer.SqlCommandCustomizer;
import com.garnolor.core.persistence.db.DbTableAccessor;
import com.garnolor.core.persistence.db.ManagedRowWrapper;
import com.garnolor.core.persistence.db.SqlPersistenceLayer;
import com.garnolor.core.persistence.db.access.PersistenceMapperHelper;
import com.garnolor.core.persistence.db.iterator.CachesAwareRowsIterator;
import com.garnolor.core.persistence.db.iterator.DbRowsIterator;
import com.garnolor.core.sql.database.TableColumn;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.iterables.AbstractDisposableIterable;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.IteratorException;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Database-based entity-resolving list
 */
public class DbPersistenceInList implements IPersistenceInList {
    /**
     * Identifies this list's rows in the list-data table and is bound to the listid parameter of
     * both queries.
     */
    private final long listId;
    /**
     * Table column whose value is compared against the list's pairing column, pkid_number or
     * pkid_alpha.
     */
    private final String dataBindingColumnName;
    private final DbTableAccessor accessor;
    /**
     * Index given to the next request. It starts at 0, grows by one per addRequest call and
     * becomes lst.idx, which getMatched orders by, so matched rows come back in the order their
     * keys were added.
     */
    private long inListIndex = 0;

    // SQL for reading matched or unmatched data
    private final String sqlReadMatched;
    /**
     * Both scripts are built once in the constructor and passed through the layer's command
     * customizer, so every read prepares the same text.
     */
    private final String sqlReadUnmatched;

    // auxiliary lists and arrays
    private final List<String> physAttNames = new ArrayList<String>();
    /**
     * Parallel to physAttNames: entry i holds the value for name i and is bound to the i-th
     * attribute parameter.
     */
    private final List<Object> physAttValues = new ArrayList<Object>();

    /**
     * Full attribute map, including entries the mapper does not contain; it goes unfiltered to the
     * row iterators, while only the physical entries restrict the SQL.
     */
    private final Map<String, Object> attributes;
    private final PersistenceMapperHelper mapper;

    /**
     * Chosen from the binding column type; decides which pairing column the SQL joins on and which
     * key slot addRequest fills.
     */
    private final IRequestStrategy setupStrategy;
    private InListManager.BatchedRequestInserter inserter;
    /**
     * Read once when the list is created, so later changes to the runtime parameter do not affect
     * this list's logging.
     */
    private final boolean displaySqlCommands = PersistenceRuntimeParameters.isDisplaySqlCommands();

    /**
     * Both column checks run before startInList, so a bad column name throws
     * IllegalArgumentException without registering a list. The inserter is created on the
     * accessor's transaction connection, the same connection the read queries later use.
     */
    public static DbPersistenceInList createInList(long listId, String bindingColumnName,
            Map<String, Object> attributes,
            DbTableAccessor accessor, IDriverMetadata driverMeta) throws SQLException {

        PersistenceMapperHelper mapper = accessor.getTable().getTablePersistenceStrategy().getMapper();

        // check binding column
        PersistenceColumnInfo bindingColumn = accessor.getTable().getColumnByName(bindingColumnName);

        if (bindingColumn == null) {
            throw new IllegalArgumentException("Unknown binding column '" + bindingColumnName + "'");
        }
        // Being a table column is not enough: the mapper must also contain it, and as the message
        // says, only PLAIN columns qualify for binding.
        if (mapper.getColumn(bindingColumnName) == null) {
            throw new IllegalArgumentException("Binding error: specified column '" + bindingColumnName + "' is not a PLAIN column");
        }

        // initialize in-list 
        accessor.getTable().getLayer().getInListManager().startInList(accessor, listId);

        IConnection c = accessor.getTransaction().getConnection();
        InListManager.BatchedRequestInserter inserter = accessor.getTable().getLayer().getInListManager().createBatchedRequestInserter(c);
        return new DbPersistenceInList(inserter, listId, bindingColumn, attributes, accessor, driverMeta);

    }

    /**
     * creates new db-inlist
     * @param inserter batched inserter of in-list requests
     * @param listId ID of compared in-list
     * @param bindingColumn column the in-list keys are bound to
     * @param attributes attribute values restricting the selection
     * @param accessor table accessor
     * @param driverMeta driver metadata used for identifier quoting
     */
    private DbPersistenceInList(InListManager.BatchedRequestInserter inserter, 
            long listId, PersistenceColumnInfo bindingColumn,
            Map<String, Object> attributes, DbTableAccessor accessor, IDriverMetadata driverMeta) throws SQLException {

        this.listId = listId;
        this.dataBindingColumnName = bindingColumn.getName();

        this.accessor = accessor;
        this.mapper = accessor.getTable().getTablePersistenceStrategy().getMapper();

        this.attributes = attributes;

        // batched request inserter
        this.inserter = inserter;

        // prepare attribute values
        if (attributes != null) {
            // Only attributes the mapper contains become SQL conditions; the rest are ignored
            // here. Both lists follow the map's iteration order, and that single order is used for
            // the AND terms and the bound parameters alike.
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                if (mapper.contains(entry.getKey())) {
                    this.physAttNames.add(entry.getKey());
                    this.physAttValues.add(entry.getValue());
                }
            }
        }

        // collect physical columns
        List<TableColumn> physColumns = accessor.getTable().getTablePersistenceStrategy().collectPhysicalColumns();

        // determine binding strategy
        PersistenceColumnType type = bindingColumn.getType();
        // The strategy must be chosen before the scripts are built below, because both call
        // getInListPairingColumnName. LONG_BIND_STRATEGY and STRING_BIND_STRATEGY are already set
        // at this point because instance field initializers run before the constructor body.
        if (InListManager.COLUMN_KEY_NUM_TYPE.equals(type)) {
            this.setupStrategy = LONG_BIND_STRATEGY;
        } else if (InListManager.COLUMN_KEY_STRING_TYPE.equals(type)) {
            this.setupStrategy = STRING_BIND_STRATEGY;
        } else {
            String supportedTypes = InListManager.COLUMN_KEY_NUM_TYPE.name()+","+ InListManager.COLUMN_KEY_STRING_TYPE;
            throw new IllegalArgumentException("Invalid binding column type defined, supported types are: "+supportedTypes);
        }

        // prepare commands
        SqlCommandCustomizer customizer = accessor.getTable().getLayer().getCommandCustomizer();
        // physAttNames is filled by now, so the attribute conditions become part of both scripts.
        sqlReadMatched = customizer.customize(createReadMatchedScript(physColumns, driverMeta));
        sqlReadUnmatched = customizer.customize(createReadUnmatchedScript(physColumns, driverMeta));
    }

    /**
     * Each name becomes " " + optional "prefix." + driver-quoted name + optional postfix, with
     * separator between items. Example: names [a, b], prefix "t", postfix " = ?", separator " AND
     * " give " t.A = ? AND  t.B = ?", where A and B are the quoted names. An empty list gives "".
     */
    private String composeNames(List<String> names, String prefix, String postfix, String separator, IDriverMetadata driverMeta) {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String name : names) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }

            sb.append(" ");
            if (prefix != null) {
                sb.append(prefix).append(".");
            }
            sb.append(driverMeta.quoteIdentifier(name));
            if (postfix != null) sb.append(postfix);
        }
        return sb.toString();
    }

    /**
     * Produces the select list, such as " t.X, t.Y", in physColumns order, which fixes the column
     * order of the result set the descriptors read.
     */
    private String composeFromColumns(List<TableColumn> physColumns, String prefix, IDriverMetadata driverMeta) {
        List<String> names = new ArrayList<String>();
        for (TableColumn col : physColumns) {
            names.add(col.getName());
        }
        return composeNames(names, prefix, null, ",", driverMeta);
    }

    private String composeWhereAttributes(String prefix, IDriverMetadata driverMeta) {
        return composeNames(this.physAttNames, prefix, " = ?", " AND ", driverMeta);
    }

    /**
     * Produces "select <cols>, lst.idx from <table> t, <listdata> lst where lst.listid = ? AND
     * t.<binding> = lst.<pairing> [AND <attrs>] ORDER BY lst.idx". Parameter 1 is the list id and
     * the attribute values follow from 2, which is why getMatched binds them with a shift of 1. By
     * join semantics, a table row appears once for every list row that carries its key.
     */
    private String createReadMatchedScript(List<TableColumn> physColumns, IDriverMetadata driverMeta) {
        SqlPersistenceLayer persistence = accessor.getTable().getLayer();
        String lstDataTableName = persistence.getInListManager().getDataTableFullName();

        // aliases
		final String TABLE_ALIAS = "t";
		final String LIST_ALIAS = "lst";
		
		// stringbuilder shortcut
		StringBuilder sb = new StringBuilder();
        
		sb.append("select");
        sb.append(composeFromColumns(physColumns, TABLE_ALIAS, driverMeta));
        sb.append(",");
        // lst.idx is appended after the table columns so the in-list descriptor can read the
        // request index alongside each row.
        sb.append(LIST_ALIAS).append(".").append("idx");
        sb.append(" from ");
        sb.append(driverMeta.quoteIdentifier(accessor.getTable().getPrefixedTableName())).append(" ").append(TABLE_ALIAS).append(", ");
        sb.append(lstDataTableName).append(" ").append(LIST_ALIAS);
        sb.append(" where");
        sb.append(" ").append(LIST_ALIAS).append(".").append("listid").append(" = ?");
        sb.append(" AND");
        sb.append(" ").append(TABLE_ALIAS).append(".").append(driverMeta.quoteIdentifier(dataBindingColumnName)).append(" = ")
          .append(LIST_ALIAS).append(".").append(setupStrategy.getInListPairingColumnName());
        // With no physical attributes, composeWhereAttributes returns "", which trimToNull turns
        // into null, so no dangling AND is added.
        String whereAttributes = StringUtil.trimToNull(composeWhereAttributes(TABLE_ALIAS, driverMeta));
        if (whereAttributes != null) {
            sb.append( " AND " ).append(whereAttributes);
        }
        sb.append(" ORDER BY ").append(LIST_ALIAS).append(".").append("idx");
        return sb.toString();
    }

    /**
     * Produces "select <cols> from <table> t where [<attrs> and] not exists (select 1 from
     * <listdata> lst where lst.listid = ? and lst.<pairing> = t.<binding>)". Here the attribute
     * parameters come first and the list id comes last, the reverse of the matched script.
     */
    private String createReadUnmatchedScript(List<TableColumn> physColumns, IDriverMetadata driverMeta) {
        SqlPersistenceLayer persistence = accessor.getTable().getLayer();
        String lstDataTableName = persistence.getInListManager().getDataTableFullName();

        // aliases
		final String TABLE_ALIAS = "t";
		final String LIST_ALIAS = "lst";
		
		// stringbuilder shortcut
		StringBuilder sb = new StringBuilder();
        sb.append("select");
        sb.append(composeFromColumns(physColumns, TABLE_ALIAS, driverMeta));
        sb.append(" from ");
        sb.append(driverMeta.quoteIdentifier(accessor.getTable().getPrefixedTableName())).append(" ").append(TABLE_ALIAS).append(" ").append(" where ");
        sb.append(composeWhereAttributes(TABLE_ALIAS, driverMeta));
        // The "and" is only needed when attribute conditions come before not exists; with none,
        // the where clause starts directly with not exists.
        if (this.physAttNames.size() > 0 ) {
            sb.append(" and");
        }
        sb.append(" not exists");
        sb.append(" ( select 1 from ").append(lstDataTableName);
        sb.append(" ").append(LIST_ALIAS).append(" where ").append(LIST_ALIAS).append(".").append("listid").append(" = ?");
        sb.append(" and ");
        sb.append(" ").append(LIST_ALIAS).append(".").append(this.setupStrategy.getInListPairingColumnName()).append(" = ")
        		.append(TABLE_ALIAS).append(".").append(driverMeta.quoteIdentifier(dataBindingColumnName));
        sb.append(")");
        return sb.toString();
    }

    /**
     * Adds request value into in-list
     * @param key binding key
     * @throws PersistenceLayerException if there are SQL/db errors
     */
    public void addRequest(Object key) throws PersistenceLayerException {
        try {
            // The post-increment stores the key with the current index and then advances the
            // counter, so the first request gets 0. A key of the wrong Java type for the chosen
            // strategy fails the cast with ClassCastException, which is not wrapped.
            this.setupStrategy.addRequest(inserter, listId, key, inListIndex++);
        } catch (SQLException e) {
            // The counter has already advanced, so the message shows the 1-based position of the
            // failed item, and the counter stays advanced after the failure.
            throw new PersistenceLayerException("Failed to add item #" + inListIndex + " into inlist " + listId + ": " + e, e);
        }
    }

    /**
     * Keys are bound by type: each strategy puts the key in its own slot of the inserter and names
     * the list-data column that both queries pair on.
     */
    private interface IRequestStrategy  {
        void addRequest(InListManager.BatchedRequestInserter inserter, long listId, Object key, long index) throws SQLException;
        String getInListPairingColumnName();
    }

    private final IRequestStrategy LONG_BIND_STRATEGY = new IRequestStrategy() {
        public void addRequest(InListManager.BatchedRequestInserter inserter, long listId, Object key, long index) throws SQLException {
            // A numeric key fills the number slot and leaves the string slot null.
            inserter.addRequest(listId, (Long) key, null, index);
        }

        public String getInListPairingColumnName() {
            return "pkid_number";
        }
    };

    private final IRequestStrategy STRING_BIND_STRATEGY = new IRequestStrategy() {
        public void addRequest(InListManager.BatchedRequestInserter inserter, long listId, Object key, long index) throws SQLException {
            // A string key fills the string slot and leaves the number slot null.
            inserter.addRequest(listId, null, (String) key, index);
        }

        public String getInListPairingColumnName() {
            return "pkid_alpha";
        }
    };

    /**
     * Binds attribute i to JDBC parameter shift + i + 1. If the mapper returns no IO strategy for
     * a name, no value is set for that parameter here.
     */
    private void setupAttributes(PreparedStatement statement, int shift) throws SQLException {
        for (int i = 0; i < physAttNames.size(); i++) {
            IJdbcIOStrategy strategy = mapper.getStrategyForModelName(physAttNames.get(i));
            if (strategy != null) {
                strategy.toSqlStatement(shift + i + 1, physAttValues.get(i), statement);
            }
        }
    }

    /**
     * Returns list of in-list values mapped into rows in database
     * @return iterable map over accessor rows and their in-list index
     * @throws PersistenceLayerException if there are SQL/db errors
     */
    public IDisposableIterable<IPersistenceInList.RowInListEntry> getMatched() throws PersistenceLayerException {
        ResultSet rs = null;
        try {
            // Finishing the inserter before querying means every request passed to addRequest is
            // handled before the join reads the list-data table.
            inserter.finish();
            IConnection c = this.accessor.getTransaction().getConnection();
            // commit cached rows first
            accessor.getRowCache().commit();
            PreparedStatement statement = c.prepareStatement(sqlReadMatched);
            // The list id is parameter 1, matching the first "?" of the matched script.
            InListManager.COLUMN_INLIST_INDEX_TYPE.getAccessStrategy().toSqlStatement(1, listId, statement);
            // list id is the first parameter, thus the 1 shift
            setupAttributes(statement, 1);
            maybeLog("executing getMatched : " + this.sqlReadMatched);

            // On success the result set stays open and passes to the returned iterable, whose
            // dispose closes its iterator.
            rs = statement.executeQuery();
            // The table's descriptor is wrapped so the trailing idx column can be read for each
            // row as well.
            InListResultSetDescriptor irsd = new InListResultSetDescriptor(rs, accessor.getTable().getTablePersistenceStrategy().createResultSetDescriptor(rs));
            return new RowEntryIterable(accessor, irsd, attributes);
        } catch (SQLException e) {
            // rs is still null if the failure happened before executeQuery.
            SqlUtils.safeResultSetClose(rs);
            throw new PersistenceLayerException("error reading matching in-list data", e);
        }
    }

    /**
     * Returns list of rows which are not in in-list
     * @return iterable over accessor rows
     * @throws PersistenceLayerException if there are SQL/db errors
     */
    public IDisposableIterable<ITableRow> getUnmatched() throws PersistenceLayerException {
        ResultSet rs = null;
        try {
            // As in getMatched, pending requests are finished so the not-exists check sees the
            // whole list.
            inserter.finish();

            IConnection c = this.accessor.getTransaction().getConnection();
            // commit cached rows first
            accessor.getRowCache().commit();

            PreparedStatement ps = c.prepareStatement(sqlReadUnmatched);
            // Attributes take parameters 1 to n, so with two attributes the list id goes to
            // parameter 3.
            setupAttributes(ps, 0);

            // #pindex shift: index is preceded by attributes amount
            int pIndex = physAttNames.size() + 1;

            InListManager.COLUMN_INLIST_INDEX_TYPE.getAccessStrategy().toSqlStatement(pIndex, listId, ps);

            maybeLog("executing getUnmatched: " + this.sqlReadUnmatched);
            rs = ps.executeQuery();
            
            IResultSetDescriptor dbDescriptor = accessor.getTable()
            		.getTablePersistenceStrategy().createResultSetDescriptor(rs);

            // Unmatched rows have no request index, so the plain row iterator is used, wrapped in
            // the cache-aware iterator, instead of the entry iterator.
            return new CachesAwareRowsIterator(accessor, new DbRowsIterator(accessor,
            		dbDescriptor, attributes));
        } catch (SQLException e) {
            SqlUtils.safeResultSetClose(rs);
            throw new PersistenceLayerException("error reading matching in-list data",e);
        }
    }

    /**
     * DBIterator which discovers index column for each entry (row)
     * 
     * We need to override doExtractRow, because we always 'see'
     * current row through getCurrentIndex call (which will return
     * the idx of row we extracted on previous next() call), while
     * the row we are currently loading has its idx in preFetchIndex
     * field.
     * 
     * preFetchIndex is set as side-effect of doExtractRow call.
     */
    private static class InListEntryDBIterator extends DbRowsIterator {
        /**
         * idx of the row most recently extracted; doExtractRow sets it.
         */
        private Long preFetchIndex = null;
        /**
         * Stays -1 until next() has been called once.
         */
        private long currentIndex = -1;

        /**
         * Creates database iterator with value resolver       
          * @param accessor      -- accessor to get model-aware access to a table
          * @param descriptor    -- the SQL result set descriptor
          * @param allAttributes -- attributes setup for the data selection
          * @param offset        -- offset where iteration is starting
          * @param count         -- count of records to fetch
          */
        public InListEntryDBIterator(DbTableAccessor accessor, InListResultSetDescriptor descriptor, Map<String, Object> allAttributes, int offset, int count) throws IteratorException {
            super(accessor, descriptor, allAttributes, offset, count);
        }

        protected Map<String, Object> doExtractRow(boolean[] readConversion) throws SQLException, PersistenceLayerException {
            Map<String, Object> values = super.doExtractRow(readConversion);
            // Read right after the superclass extracts the row, so it belongs to that same result
            // set row.
            preFetchIndex = ((InListResultSetDescriptor) rsd).readIndexValue();
            return values;
        }

        @Override
        public ITableRow next() throws IteratorException {
            // Copied before super.next(), which can extract the following row and overwrite
            // preFetchIndex, so currentIndex keeps the idx of the row being returned.
            currentIndex = preFetchIndex;
            return super.next();
        }

        public long getCurrentIndex() {
            return currentIndex;
        }
    }

    /**
     * Disposable iterable for in-list entries (rows/indexes)
     */
    public static class RowEntryIterable extends AbstractDisposableIterable<IPersistenceInList.RowInListEntry> {
        private InListEntryDBIterator iterator;
        private DbTableAccessor accessor;

        /**
         * Creates iterator with attributes setup in model attribute resolver
         * @param accessor
         * @param desc
         * @param attributes
         */
        public RowEntryIterable(DbTableAccessor accessor, InListResultSetDescriptor desc, Map<String, Object> attributes) {
            this.accessor = accessor;
            this.iterator = new InListEntryDBIterator(accessor, desc, attributes, 0, 0);
        }

        protected RowInListEntry loadNextItem() {
            if (iterator.hasNext()) {
                // next() must run before getCurrentIndex(), because next() updates the index. Each
                // row must be a ManagedRowWrapper for the cast to succeed.
                ITableRow nextRow = accessor.resolveRow((ManagedRowWrapper) iterator.next());
                long index = iterator.getCurrentIndex();
                return new RowInListEntry(index, nextRow);
            }
            // A null return signals that there are no more rows.
            return null;
        }

        public void dispose() throws Exception {
            // Closes the entry iterator that holds the result set from getMatched.
            iterator.close();
        }
    }

    private void maybeLog(String message) {
        if (this.displaySqlCommands) {
            // Written to standard output and prefixed with the list id, so output from several
            // lists can be told apart.
            System.out.println("In-List (id: " + this.listId + "): " + message);
        }
    }

    /**
     * Counterpart of createInList: it finishes pending inserts, then calls doneInList for this
     * listId on the transaction connection. Any SQLException is wrapped with the list id.
     */
    public void dispose() throws PersistenceLayerException {
        try {
            inserter.finish();
            accessor.getTable().getLayer().getInListManager().doneInList(accessor.getTransaction().getConnection(), listId);
        } catch (SQLException e) {
            throw new PersistenceLayerException("Failed to dispose inlist " + listId + ": " + e, e);
        }
    }
}
