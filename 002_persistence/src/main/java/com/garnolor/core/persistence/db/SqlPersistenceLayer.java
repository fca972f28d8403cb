/*
 * Builds a SQL-backed persistence layer from a data source, a table-name prefix, a dialect module
 * and an optional XML setup, and hands out transactions one at a time. The static
 * createPersistenceLayer turns a dialect name into a .xml library file, loads the optional
 * descriptor through processPersistenceSetup and calls the constructor. The constructor opens a
 * short-lived non-transactional connection to initialize the dictionary and in-list manager.
 * Afterwards the nested TransactionManager admits a single pending SqlPersistenceTransaction per
 * layer, and each transaction must release that slot on commit or rollback before the next
 * createTransaction can succeed. Table registration and id generation share the layer's prefix and
 * id service.
 */
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceLayer;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.IPersistentDictionary;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.command.customizer.SqlCommandCustomizer;
import com.garnolor.core.persistence.db.access.DbTablePersistenceStrategyFactory;
import com.garnolor.core.persistence.db.config.CommandCustomization;
import com.garnolor.core.persistence.db.config.LayerPersistenceSetup;
import com.garnolor.core.persistence.db.inlist.InListManager;
import com.garnolor.core.persistence.utils.PersistenceUtils;
import com.garnolor.core.sql.common.ConfigException;
import com.garnolor.core.sql.common.IConfigEnvironment;
import com.garnolor.core.sql.database.DatabaseModule;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import org.xml.sax.SAXException;

public class SqlPersistenceLayer implements IPersistenceLayer {

    /**
     * Longest time, in milliseconds, that prepareTransaction waits for the pending transaction to
     * be released before giving up, so 3000 means three seconds.
     */
    private static final int TRANSACTION_START_TIMEOUT = 3000;

    /**
     * Prepended to every logical table name by constructPhysicalName, and also passed to the
     * dictionary and in-list manager so they work with the same prefix.
     */
    private final String prefix;

    private DbIdServiceImpl idService;
    private DbDictionary dictionary;
    private DatabaseModule dbModule;
    private InListManager inListManager;
    private IDataSource dataSource;
    /**
     * Created during field initialization, so it already exists when the constructor body runs; it
     * holds this layer so new transactions can open their connections through it.
     */
    private TransactionManager transactionManager = new TransactionManager(this);
    private DbTablePersistenceStrategyFactory persistenceStrategyFactory;
    private SqlCommandCustomizer commandCustomizer;

    public SqlPersistenceLayer(IDataSource dataSource, String prefix, DatabaseModule module, LayerPersistenceSetup persistenceSetup) throws SQLException, ConfigException {

        this.dataSource = dataSource;
        this.prefix = prefix;

        dbModule = module;

        // Receives the setup exactly as given, which is null when createPersistenceLayer had no
        // descriptor file.
        persistenceStrategyFactory = new DbTablePersistenceStrategyFactory(persistenceSetup);

        // Customizations stay null without a setup, but SqlCommandCustomizer is still created, so
        // getCommandCustomizer returns a non-null object after successful construction.
        CommandCustomization[] customizations = null;
        if (persistenceSetup != null) {
            customizations = persistenceSetup.getCommandCustomizations();
        }
        commandCustomizer = new SqlCommandCustomizer(customizations);

        // This connection serves only initialization; the finally block closes it even when one of
        // the component constructors throws.
        IConnection conn = this.dataSource.getNonTransactionalConnection();
        try {
            // The id service receives dbModule and this layer rather than the temporary
            // connection; nextId() and nextId(IConnection) call it later.
            idService = new DbIdServiceImpl(dbModule, this);
            dictionary = new DbDictionary(conn, prefix, this);
            inListManager = new InListManager(dbModule, prefix);
            inListManager.initialize(conn);
        } finally {
            SqlUtils.safeConnectionClose(conn);
        }
    }

    /**
     * Reads an XML descriptor from the configuration environment and fills a new
     * LayerPersistenceSetup through BeanUtil. Every failure, whether opening, IO, parsing or
     * reflection, surfaces as ConfigException, and the stream is closed in the finally block with
     * close errors ignored.
     */
    public static LayerPersistenceSetup processPersistenceSetup(String fileName, IConfigEnvironment config) throws ConfigException {
        InputStream is = null;
        try {
            is = config.getInputStream(fileName);
        } catch (IOException e) {
            throw new ConfigException("Error reading persistence config file '" + fileName + "' cannot be read");
        }
        try {
            LayerPersistenceSetup setup = new LayerPersistenceSetup();
            BeanUtil.setUpBean(setup, is);
            return setup;
        } catch (IOException e) {
            throw new ConfigException("IO problem reading configuration file", e);
        } catch (SAXException e) {
            throw new ConfigException("Unparsable XML document", e);
        } catch (ReflectionException e) {
            throw new ConfigException("Reflection problem setting up persistence setup", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Appends .xml unless the name already ends with it, so mydialect and mydialect.xml both
     * resolve to mydialect.xml.
     */
    private static String makeLibraryName(String libName) {
        if (libName != null && libName.endsWith(".xml")) {
            return libName;
        }
        return libName + ".xml";
    }


    /**
     * Creates DB persistence layer.
     *
     * @param dataSource          datasource to use
     * @param prefix              prefix for constructed tables
     * @param dialect             dialect descriptor (see {@link DatabaseModule})
     * @param descriptorFile      persistence descriptor file (can be null)
     * @param configEnvironment   configuration environment
     * @return built persistence layer
     * @throws ConfigException if there is a problem reading the config
     * @throws SQLException if there is a problem creating a SQL connection
     * @see DatabaseModule#DatabaseModule(com.garnolor.core.sql.common.IConfigEnvironment, String)
     */
    public static SqlPersistenceLayer createPersistenceLayer(IDataSource dataSource, String prefix, String dialect, String descriptorFile, IConfigEnvironment configEnvironment) throws ConfigException, SQLException {
        AssertUtil.assertNotNull(dataSource, "dataSource required");

        String fileName = makeLibraryName(dialect);
        DatabaseModule dbModule = new DatabaseModule(configEnvironment, fileName);

        // Stays null when no descriptor is given, and the constructor accepts a null setup.
        LayerPersistenceSetup persistenceSetup = null;
        if (descriptorFile != null) {
            persistenceSetup = processPersistenceSetup(descriptorFile, configEnvironment);
        }

        return new SqlPersistenceLayer(dataSource, prefix, dbModule, persistenceSetup);
    }

    @Override
    public IPersistenceTransaction createTransaction() throws PersistenceLayerException {
        return transactionManager.prepareTransaction();
    }

    @Override
    public IPersistentDictionary getDictionary() {
        return dictionary;
    }

    @Override
    public void init() {
    }

    @Override
    public void ensureTablesLoaded() {
    }

    @Override
    public long nextId() {
        try {
            // Converts SQLException to an unchecked RuntimeException, keeping the cause and
            // putting its text into the message.
            return idService.nextVal();
        } catch (SQLException e) {
            throw new RuntimeException("failed to get next val: " + e, e);
        }
    }

    /**
     * Same as nextId() but lets the id service use the caller's connection;
     * SqlPersistenceTransaction passes its own connection here.
     */
    public long nextId(IConnection connection) {
        try {
            return idService.nextVal(connection);
        } catch (SQLException e) {
            throw new RuntimeException("failed to get next val: " + e, e);
        }
    }

    public String constructPhysicalName(String name) {
        // Plain concatenation with no separator: prefix T_ and name ORDERS give T_ORDERS.
        return prefix + name;
    }

    @Override
    public IPersistedTable registerTable(String name, List<PersistenceColumnInfo> columns, List<TableIndex> indexes, String pkColumn, PersistenceProcessingMode mode, boolean process) throws PersistenceLayerException {
        // Validation runs before the DbTable is constructed; only a SQLException from the
        // construction is rewrapped as PersistenceLayerException with a readable message.
        PersistenceUtils.validateTableDefinition(name, columns, indexes, pkColumn);
        try {
            return new DbTable(this, name, constructPhysicalName(name), columns, indexes, pkColumn, mode, process);
        } catch (SQLException e) {
            throw new PersistenceLayerException("Failed to create table '" + name + "': " + SqlUtils.getReadableMessage(e), e);
        }
    }

    /**
     * Creates a new sql connection. The caller is responsible for the connection closing.
     * @return new sql connection
     * @throws SQLException if connection cannot be created for some reason
     */
    public IConnection createConnection() throws SQLException {
        return dataSource.getTransactionalConnection();
    }

    @Override
    public void dispose() {
        // NOOP
    }

    public DatabaseModule getDatabaseModule() {
        return dbModule;
    }

    public SqlCommandCustomizer getCommandCustomizer() {
        return commandCustomizer;
    }

    public String getPrefix() {
        return prefix;
    }

    public DbTablePersistenceStrategyFactory getPersistenceStrategyFactory() {
        return persistenceStrategyFactory;
    }

    public InListManager getInListManager() {
        return inListManager;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Serializes transactions per layer: at most one SqlPersistenceTransaction is pending, guarded
     * by this object's monitor. prepareTransaction waits for the slot, releaseTransaction frees it
     * and wakes one waiter, and isPendingTransaction lets a transaction check that it still owns
     * the slot.
     */
    public static class TransactionManager {

        private SqlPersistenceTransaction pendingTransaction;
        private SqlPersistenceLayer layer;

        public TransactionManager(SqlPersistenceLayer layer) {
            this.layer = layer;
        }

        public synchronized SqlPersistenceTransaction prepareTransaction() throws PersistenceLayerException {
            // Deadline for the whole wait. The loop rechecks after each wake-up, since wait can
            // return early, and recomputes the remaining time: called at time 1000, the limit is
            // 4000, and a wake-up at 2500 with the slot still taken waits again for 1500 ms.
            long limit = System.currentTimeMillis() + TRANSACTION_START_TIMEOUT;
            while (pendingTransaction != null) {
                long now = System.currentTimeMillis();
                if (now >= limit) {
                    break;
                }
                try {
                    // With less than 10 ms left it still waits 10 ms, so the deadline can be
                    // overshot by a few milliseconds; the floor also keeps the argument away from
                    // wait(0), which would block with no timeout.
                    wait(Math.max(10, limit - now));
                } catch (InterruptedException e) {
                    throw new PersistenceLayerException("Interrupted when acquiring transaction", e);
                }
            }

            // Reached either after a release or at the deadline; a slot still taken after 3000 ms
            // becomes an error rather than a longer wait.
            if (pendingTransaction != null) {
                throw new PersistenceLayerException("Transaction already in progress");
            }

            // Called while still holding the monitor, so no other thread can claim the slot
            // between the check above and the assignment.
            return internalCreateTransaction();
        }

        private SqlPersistenceTransaction internalCreateTransaction() throws PersistenceLayerException {
            try {
                // The slot is assigned only if the transaction, and with it its connection, was
                // created; opening that connection happens while the monitor is held.
                pendingTransaction = new SqlPersistenceTransaction(layer);
            } catch (SQLException e) {
                // The assignment never happened, so the slot is already empty; this call mainly
                // wakes a waiting thread so it can try instead of sleeping out its timeout.
                releaseTransaction();
                throw new PersistenceLayerException("Failed to create transaction: " + SqlUtils.getReadableMessage(e), e);
            }
            return pendingTransaction;
        }

        public synchronized void releaseTransaction() {
            pendingTransaction = null;
            // notify wakes a single waiter, which matches the single slot that just became free.
            notify();
        }

        public synchronized boolean isPendingTransaction(SqlPersistenceTransaction transaction) {
            // Identity comparison, so a transaction that already released its slot, or one that a
            // newer transaction has replaced, gets false.
            return pendingTransaction == transaction;
        }
    }
}
