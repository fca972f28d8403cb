/*
 * Manages two database tables that hold temporary in-lists of keys. The data table stores a
 * numeric key, a string key, a position index and a list id; the transaction table stores each
 * list id with a timestamp. The constructor prefixes both table names with the layer name,
 * resolves SQL type names from the database module and prebuilds every DML string. initialize
 * creates any missing table and must have run before inserts or deletes. A list is registered with
 * startInList, filled with executeDataInsert or a BatchedRequestInserter, and removed with
 * doneInList, while expungeOutdated drops transaction rows older than a cutoff.
 */
package com.garnolor.core.persistence.db.inlist;

import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.db.DbTableAccessor;
import com.garnolor.core.sql.database.DatabaseModule;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

public class InListManager
{
  private final static PersistenceColumnType COLUMN_TYPE_LONG = PersistenceColumnType.LONG_INTEGER;
  private final static PersistenceColumnType COLUMN_TYPE_STRING = PersistenceColumnType.STRING;
  private final static PersistenceColumnType COLUMN_TYPE_DATE = PersistenceColumnType.DATETIME;

  /**
   * Public aliases of the private type constants so callers can declare matching columns; both the
   * numeric key and the index use the long type.
   */
  public final static PersistenceColumnType COLUMN_KEY_NUM_TYPE = COLUMN_TYPE_LONG;
  public final static PersistenceColumnType COLUMN_KEY_STRING_TYPE = COLUMN_TYPE_STRING;
  public final static PersistenceColumnType COLUMN_INLIST_INDEX_TYPE = COLUMN_TYPE_LONG;

  /**
   * Suffix only: the constructor prepends the layer name, so layer "L1" gives table
   * "L1ATCM_INLST_DATA_".
   */
  private static final String IN_LIST_DATA_TABLE_NAME = "ATCM_INLST_DATA_";

  public static final String IN_LIST_DATA_PKID_NUM = "pkid_number";
  public static final String IN_LIST_DATA_PKID_ALPHA = "pkid_alpha";
  public static final String IN_LIST_DATA_COL_INDEX = "idx";
  public static final String IN_LIST_DATA_COL_LIST_ID = "listid";

  private final static String IN_LIST_TT_TABLE_NAME = "ATCM_INLST_TT_";
  private final static String IN_LIST_TT_LST_ID = "listid";
  private final static String IN_LIST_TT_DATE = "tstamp";

  /**
   * Filled by prepareScripts rather than the constructor body, which is why these are not final.
   */
  private String transTableExpunge;
  private String dataTableInsert;
  private String dataTableRemove;
  private String transTableInsert;
  private String transTableRemove;

  private final String sNumberType;
  private final String sStringType;
  private final String sDateType;
  private final String sFullDataTableName;
  private final String sFullTransactionTableName;


  public InListManager(DatabaseModule dbModule, String layerName)
  {
    // A null or blank layer name becomes "", leaving the bare suffixes as table names.
    layerName = StringUtil.trimToNull(layerName);
    if (layerName == null)
    {
      layerName = "";
    }

    this.sFullTransactionTableName = layerName + IN_LIST_TT_TABLE_NAME;
    this.sFullDataTableName = layerName + IN_LIST_DATA_TABLE_NAME;


    // Each SQL type name is looked up by the enum constant's name and is spliced verbatim into the
    // create table scripts.
    this.sNumberType = dbModule.getPersistenceMapping(COLUMN_TYPE_LONG.name()).process();
    this.sStringType = dbModule.getPersistenceMapping(COLUMN_TYPE_STRING.name()).process();
    this.sDateType = dbModule.getPersistenceMapping(COLUMN_TYPE_DATE.name()).process();
    // Must follow the name assignments above, because every script reads the full table names.
    prepareScripts();

  }

  private void prepareScripts()
  {
    // Placeholder order pkid_number, pkid_alpha, idx, listid matches positions 1 to 4 in
    // setupRequestStatement.
    this.dataTableInsert = new StringBuilder("insert into ").append(this.sFullDataTableName).append(" (").
        append(IN_LIST_DATA_PKID_NUM).append(",").
        append(IN_LIST_DATA_PKID_ALPHA).append(",").
        append(IN_LIST_DATA_COL_INDEX).append(",").
        append(IN_LIST_DATA_COL_LIST_ID).
        append(") ").
        append(" values (?, ?, ?, ?)").toString();

    this.dataTableRemove = new StringBuilder("delete from ").append(this.sFullDataTableName).
        append(" where ").append(IN_LIST_DATA_COL_LIST_ID).append(" = ? ").toString();

    this.transTableInsert = new StringBuilder("insert into ").append(this.sFullTransactionTableName).append(" (").
        append(IN_LIST_TT_LST_ID).append(", ").
        append(IN_LIST_TT_DATE).append(") values (?, ?)" ).toString();

    this.transTableRemove = new StringBuilder("delete from ").append(this.sFullTransactionTableName).
        append(" where ").append(IN_LIST_TT_LST_ID).append(" = ?").toString();

    // Deletes transaction rows stamped strictly before the bound date; data rows of those lists
    // are left untouched.
    this.transTableExpunge = new StringBuilder("delete from ").append(this.sFullTransactionTableName).
        append(" where ").append(IN_LIST_TT_DATE).append(" < ?").toString();

  }

  private String createCreateDataScript()
  {
    StringBuilder sb = new StringBuilder("create table");

    // The index and list id columns reuse the number type; only pkid_alpha uses the string type.
    sb.append(" ").append(this.sFullDataTableName).append("(").
        append(IN_LIST_DATA_PKID_NUM).append(" ").append(this.sNumberType).append(", ").
        append(IN_LIST_DATA_PKID_ALPHA).append(" ").append(this.sStringType).append(", ").
        append(IN_LIST_DATA_COL_INDEX).append(" ").append(this.sNumberType).append(", ").
        append(IN_LIST_DATA_COL_LIST_ID).append(" ").append(this.sNumberType).append(")");


    return sb.toString();
  }

  private String createCreateTransactionScript()
  {
    StringBuilder sb = new StringBuilder("create table");

    sb.append(" ").append(this.sFullTransactionTableName).append("(").
        append(IN_LIST_TT_LST_ID).append(" ").append(this.sNumberType).append(",").
        append(IN_LIST_TT_DATE).append(" ").append(this.sDateType).append(")");

    return sb.toString();
  }

  public void initialize(IConnection c)
      throws SQLException
  {
    // Each table is created only when the driver metadata reports it missing, so a repeated call
    // leaves existing tables as they are.
    if (!c.getDriverMetadata().tableExists(this.sFullDataTableName))
    {
      c.executeUpdate(createCreateDataScript());
    }
    if (!c.getDriverMetadata().tableExists(this.sFullTransactionTableName))
    {
      c.executeUpdate(createCreateTransactionScript());
    }
  }

  public void startInList(DbTableAccessor accessor, long listId)
      throws SQLException
  {
    // Opens its own connection from the accessor's layer instead of taking the caller's; the
    // finally block closes both the statement and this connection even when the insert fails.
    IConnection c = accessor.getTable().getLayer().createConnection();
    PreparedStatement statement = null;
    try
    {
      statement = c.prepareStatement(this.transTableInsert);
      InListManager.COLUMN_TYPE_LONG.getAccessStrategy().toSqlStatement(1, listId, statement);
      // The current time becomes the list's timestamp, which expungeOutdated later compares
      // against its cutoff.
      InListManager.COLUMN_TYPE_DATE.getAccessStrategy().toSqlStatement(2, new Date(), statement);
      statement.executeUpdate();
    }
    finally
    {
      SqlUtils.safeStatementClose(statement);
      SqlUtils.safeConnectionClose(c);
    }
  }

  public void doneInList(IConnection c, long listId)
      throws SQLException
  {
    // Data rows are deleted before the transaction row on the caller's connection, which stays
    // open; if the first delete throws, the transaction row remains.
    PreparedStatement statement = c.prepareStatement(this.dataTableRemove);
    try
    {
      InListManager.COLUMN_TYPE_LONG.getAccessStrategy().toSqlStatement(1, listId, statement);
      statement.executeUpdate();
    }
    finally
    {
      SqlUtils.safeStatementClose(statement);
    }

    statement = c.prepareStatement(this.transTableRemove);
    try
    {
      InListManager.COLUMN_TYPE_LONG.getAccessStrategy().toSqlStatement(1, listId, statement);
      statement.executeUpdate();
    }
    finally
    {
      SqlUtils.safeStatementClose(statement);
    }

  }

  /**
   * Touches only the transaction table.
   */
  public void expungeOutdated(IConnection c, Date removeBefore)
      throws SQLException
  {
    PreparedStatement statement = c.prepareStatement(this.transTableExpunge);
    try
    {
      InListManager.COLUMN_TYPE_DATE.getAccessStrategy().toSqlStatement(1, removeBefore, statement);
      statement.executeUpdate();
    }
    finally
    {
      SqlUtils.safeStatementClose(statement);
    }
  }

  /**
   * Prepares and closes a fresh statement for every row; the batched inserter reuses one statement
   * across many rows.
   */
  public void executeDataInsert(IConnection c, long listId, Long pkNum, String pkAlpha, long index)
      throws SQLException
  {

    PreparedStatement statement = c.prepareStatement(this.dataTableInsert);
    try
    {
      setupRequestStatement(statement, listId, pkNum, pkAlpha, index);
      statement.executeUpdate();
    }
    finally
    {
      SqlUtils.safeStatementClose(statement);
    }
  }

  /**
   * pkNum is boxed and may be null, while listId and index are always bound as longs.
   */
  private void setupRequestStatement(PreparedStatement statement, long listId, Long pkNum, String pkAlpha, long index)
      throws SQLException
  {
    InListManager.COLUMN_TYPE_LONG.getAccessStrategy().toSqlStatement(1, pkNum, statement);
    InListManager.COLUMN_TYPE_STRING.getAccessStrategy().toSqlStatement(2, pkAlpha, statement);
    InListManager.COLUMN_TYPE_LONG.getAccessStrategy().toSqlStatement(3, index, statement);
    InListManager.COLUMN_TYPE_LONG.getAccessStrategy().toSqlStatement(4, listId, statement);
  }

  public String getDataTableFullName()
  {
    return this.sFullDataTableName;
  }

  public String getTransactionTableFullName()
  {
    return this.sFullTransactionTableName;
  }

  /**
   * The prepared statement is handed to the inserter, which closes it in finish, so the caller
   * must call finish.
   */
  public BatchedRequestInserter createBatchedRequestInserter(IConnection c)
      throws SQLException
  {
    PreparedStatement statement = c.prepareStatement(this.dataTableInsert);
    return new BatchedRequestInserter(statement);
  }

  public class BatchedRequestInserter
  {
    /**
     * Pending rows are sent to the database once this many have been added.
     */
    private static final int BATCH_MAX_SIZE = 100;

    private PreparedStatement statement;

    private int counter = 0;

    private boolean finished = false;

    private BatchedRequestInserter(PreparedStatement statement)
    {
      this.statement = statement;
    }

    private void maybeExec(boolean force)
        throws SQLException
    {
      // Runs when the counter reaches the limit or when forced, and never on an empty batch; for
      // example, 250 requests execute at 100 and 200, and finish sends the last 50.
      if (((this.counter == BATCH_MAX_SIZE) || (force)) && (this.counter > 0))
      {
        this.statement.executeBatch();
        this.counter = 0;
      }
    }

    public void addRequest(long listId, Long pkNum, String pkAlpha, long index)
        throws SQLException
    {
      // finish closes the statement, so later additions are rejected.
      if (this.finished)
      {
        throw new IllegalStateException("inserter is already closed");
      }
      // The inner class binds parameters through the enclosing manager's method, so it shares the
      // same column order as single inserts.
      InListManager.this.setupRequestStatement(this.statement, listId, pkNum, pkAlpha, index);
      this.statement.addBatch();
      this.counter += 1;
      maybeExec(false);
    }

    public void finish()
        throws SQLException
    {
      // Repeated calls return without touching the already closed statement.
      if (this.finished)
      {
        return;
      }
      this.finished = true;
      try
      {
        // Flushes any remainder; the finally block closes the statement even if this final batch
        // throws.
        maybeExec(true);
        this.counter = 0;
      }
      finally
      {
        SqlUtils.safeStatementClose(this.statement);
      }
    }
  }
}
