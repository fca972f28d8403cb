package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.PersistenceRuntimeParameters;
import com.garnolor.core.sql.database.CommandSequence;
import com.garnolor.core.sql.database.CommandSequenceResult;
import com.garnolor.core.sql.database.CommandSequenceResultDataSet;
import com.garnolor.core.sql.database.ConnectionHelper;
import com.garnolor.core.sql.database.DatabaseModule;
import com.garnolor.core.sql.database.TemplateHelper;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQL Database ID service implementation.<br>
 * It uses DB Sequences for identifier generation - and it also reduces sequence access, so it
 * is used as fully transactional.
 */
public class DbIdServiceImpl {

    private static final String SEQ_POSTFIX = "id_seq";

    private static final int DEF_MULTIPLIER = 100;

    /**
     * Block size: each sequence value reserves this many ids. It defaults to 100, is read once
     * when the class loads, and is shared by all instances.
     */
    private static int multiplier = PersistenceRuntimeParameters.getIdMultiplication(1, DEF_MULTIPLIER);

    private String seqName;

    private String seqCreateScript;
    private String seqNextvalScript;
    private String seqDropScript;

    private DatabaseModule module;
    private SqlPersistenceLayer layer;

    /**
     * Starts at 0, which is a multiple of the block size, so the first call fetches from the
     * sequence.
     */
    private long currVal = (0 * multiplier);

    /**
     * Creates the id service.
     * Executes the sequence create script.
     *
     * @param module - database module, required to generate creation and next select scripts.
     * @param layer SQL persistence layer
     * @throws SQLException
     */
    public DbIdServiceImpl(DatabaseModule module, SqlPersistenceLayer layer) throws SQLException {
        seqName = layer.getPrefix() + SEQ_POSTFIX;
        this.module = module;
        this.layer = layer;

        IConnection conn = layer.createConnection();
        // The scripts come from the layer's database module. The command helpers below use the
        // module passed in as the argument.
        generateDbScripts(layer.getDatabaseModule(), conn.getDriverMetadata());

        // create database sequence
        AssertUtil.assertNotNull(conn, "<null> connection returned, possibly invalid driver for given URL?");
        try {
            ConnectionHelper ch = module.createConnectionHelper(conn);
            CommandSequence createSeq = ch.createCommandSequenceForScript(seqCreateScript);

            CommandSequenceResult res = createSeq.execute();
            // re-throw
            if (!res.isOk()) {
                // Thrown into the catch below, so any creation failure, including an already
                // existing sequence, is swallowed.
                throw res.getException();
            }
        } catch (SQLException e) {
            // failure to create the sequence is ignored (it may already exist)
        } finally {
            SqlUtils.safeConnectionClose(conn);
        }
    }

    private void generateDbScripts(DatabaseModule dbModule, IDriverMetadata driverMeta) throws SQLException {
        TemplateHelper th = dbModule.createTemplateHelper(driverMeta);
        // Each script is trimmed and must be non-empty. A blank template makes construction fail.
        seqCreateScript = StringUtil.trimToNull(th.createCreateSequenceScript(seqName));
        AssertUtil.assertNotNull(seqCreateScript, "Sequence creation script is not defined");
        seqNextvalScript = StringUtil.trimToNull(th.createSequenceNextvalScript(seqName));
        AssertUtil.assertNotNull(seqNextvalScript, "Sequence next value script is not defined");
        seqDropScript = StringUtil.trimToNull(th.createSequenceDropScript(seqName));
        AssertUtil.assertNotNull(seqDropScript, "Sequence drop script is not defined");
    }

    private long performSelectValue(IConnection c) throws SQLException {
        selectNextVal(c);
        // Returns the first id of the freshly reserved block and moves to the next one.
        return currVal++;
    }

    /**
     * Returns next ID. Method performs select only when limit has been exceeded.<br> Supports passing of SQL connection.
     * Obviously it is not used in non-transactional environments. For generic usage, see {@link #nextVal()}.
     *
     * @param c
     * @return
     * @throws SQLException
     */
    public synchronized long nextVal(IConnection c) throws SQLException {
        // A value that is not a multiple still has ids left in its block; a multiple means the
        // block is used up. Example with a block size of 100: the sequence returns 7, so currVal
        // becomes 700, ids 700 to 799 are handed out, and reaching 800 triggers the next fetch.
        if (currVal % multiplier != 0) {
            return currVal++;
        }
        return performSelectValue(c);
    }

    /**
     * Returns next ID value. Method performs select only when limit has been exceeded.
     *
     * @return
     * @throws SQLException
     */
    public synchronized long nextVal() throws SQLException {
        if (currVal % multiplier != 0) {
            return currVal++;
        }
        // A connection is opened, and closed again, only when a new block has to be fetched.
        IConnection c = layer.createConnection();
        try {
            return performSelectValue(c);
        } finally {
            SqlUtils.safeConnectionClose(c);
        }
    }

    private void selectNextVal(IConnection c) throws SQLException {
        ConnectionHelper ch = module.createConnectionHelper(c);
        CommandSequence cmdSeqNextValue = ch.createCommandSequenceForScript(seqNextvalScript);
        CommandSequenceResultDataSet res = cmdSeqNextValue.executeQuery();
        if (res.isOk()) {
            ResultSet rs = null;
            try {
                rs = res.getResultSet();

                if (rs == null) {
                    throw new SQLException("Next sequence value returns no data");
                }

                boolean hasValue = rs.next();
                if (!hasValue) {
                    throw new SQLException("Next sequence value returned empty result set");
                }

                // Scaling by the block size keeps blocks from different sequence values disjoint.
                currVal = rs.getLong(1) * multiplier;
            } finally {
                res.safeClose();
            }
        } else {
            // re-throw
            throw res.getException();
        }
    }

    /**
     * Drops the sequence used for ID generation.
     *
     * @throws SQLException
     */
    public void drop() throws SQLException {
        IConnection conn = layer.createConnection();
        try {
            ConnectionHelper ch = module.createConnectionHelper(conn);
            CommandSequence cs = ch.createCommandSequenceForScript(seqDropScript);
            CommandSequenceResult csr = cs.execute();

            if (!csr.isOk()) {
                // Unlike creation, a failure to drop is propagated to the caller.
                throw csr.getException();
            }
        } finally {
            SqlUtils.safeConnectionClose(conn);
        }
    }

}
