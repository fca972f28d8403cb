/*
 * Holds one transactional connection for the life of a unit of work, plus a registry of per-table
 * accessors created on demand through getTableAccessor. Accessors and ids obtained through it use
 * that same connection. commit and rollback each end the transaction for good: they flush or
 * discard the accessors, dispose them, close the connection and return the TransactionManager
 * slot, after which every operation fails the validity check.
 */
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.SQLException;

/**
 * Persistence transaction encapsulating a SQL connection
 *
 */
public class SqlPersistenceTransaction implements IPersistenceTransaction {

    private final SqlPersistenceLayer layer;
    /**
     * Starts true and becomes false in the finally blocks of commit and rollback;
     * checkTransactionValid reads it.
     */
    private boolean opened = true;
    private IConnection connection;
    private SqlTableRegistry tableRegistry;

    /**
     *
     * @param layer persistence layer
     * @throws SQLException if SQL connection cannot be opened
     */
    public SqlPersistenceTransaction(SqlPersistenceLayer layer) throws PersistenceLayerException, SQLException {
        this.layer = layer;
        tableRegistry = new SqlTableRegistry();
        // The connection is opened last, so a SQLException here leaves only the empty registry
        // behind, and TransactionManager reacts by freeing its slot.
        connection = layer.createConnection();
    }

    /**
     * {@inheritDoc}
     * @throws java.lang.IllegalStateException transaction no longer in progress
     */
    @Override
    public void commit() throws PersistenceLayerException {
        // The validity check comes first, so a second commit after a finished one raises
        // PersistenceLayerException rather than IllegalStateException.
        checkTransactionValid();
        if (!layer.getTransactionManager().isPendingTransaction(this)) {
            throw new IllegalStateException("transaction no longer in progress");
        }

        try {
            // Accessors commit before the connection, so whatever they still hold reaches the
            // connection before it commits; a failure in either step rolls back both.
            tableRegistry.commit();
            connection.commitTransaction();
        } catch (Exception e) {
            System.err.println("Failed to commit, rolling back");
            e.printStackTrace();
            try {
                tableRegistry.rollback();
                connection.rollbackTransaction();
            } catch (Exception e1) {
                // ignore exception, as we are bound to fail anyway
            }
            // The finally block still runs after this throw, so the connection is closed and the
            // slot freed even when the commit fails.
            throw new PersistenceLayerException("Failed to commit the transaction", e);
        } finally {
            try {
                tableRegistry.dispose();
            } catch (SQLException e) {
                // ignore
            }
            SqlUtils.safeConnectionClose(connection);
            opened = false;
            // Releasing the slot last means a thread waiting in prepareTransaction wakes only
            // after this transaction's accessors and connection have been cleaned up.
            layer.getTransactionManager().releaseTransaction();
        }
    }

    private void checkTransactionValid() throws PersistenceLayerException {
        if (!opened) {
            throw new PersistenceLayerException("Transaction is no longer valid (already committed/rolled back)");
        }
    }

    @Override
    public ITableAccessor getTableAccessor(IPersistedTable tableMd) throws PersistenceLayerException {
        // Tables from other layer implementations yield null rather than an error, and because
        // this check precedes the validity check, that also happens on a finished transaction.
        if (!(tableMd instanceof DbTable)) {
            return null;
        }
        checkTransactionValid();
        // At most one accessor per table per transaction: the first request creates and registers
        // it, and later requests get the same instance.
        DbTableAccessor accessor = tableRegistry.getTableAccessor(tableMd);
        if (accessor == null) {
            accessor = DbTableAccessor.createTableAccessor((DbTable) tableMd, this);
            tableRegistry.registerTable((DbTable) tableMd, accessor);
        }
        return accessor;
    }

    @Override
    public long nextId() throws PersistenceLayerException {
        checkTransactionValid();
        // Passes this transaction's connection so id generation runs on the same connection as the
        // data work.
        return layer.nextId(connection);
    }

    /**
     * {@inheritDoc}
     * @throws java.lang.IllegalStateException transaction no longer in progress
     */
    @Override
    public void rollback() throws PersistenceLayerException {

        checkTransactionValid();
        // Checked before the try, so a transaction no longer pending leaves the slot alone.
        if (!layer.getTransactionManager().isPendingTransaction(this)) {
            throw new IllegalStateException("transaction no longer in progress");
        }

        try {
            // Connection rollback errors are swallowed so cleanup still happens; an exception from
            // tableRegistry.rollback propagates, but only after the finally block has run.
            tableRegistry.rollback();
            try {
                connection.rollbackTransaction();
            } catch (Exception e) {}
        } finally {
            try {
                tableRegistry.dispose();
            } catch (SQLException e) {
                // ignore
            }
            SqlUtils.safeConnectionClose(connection);
            layer.getTransactionManager().releaseTransaction();
            opened = false;
        }
    }

    public SqlPersistenceLayer getLayer() {
        return layer;
    }

    /**
     * Gets current connection
     * @return the transaction's SQL connection
     */
    public IConnection getConnection() throws SQLException {
        // Returns the one connection opened in the constructor; commit and rollback hand it to
        // SqlUtils.safeConnectionClose.
        return connection;
    }
}
