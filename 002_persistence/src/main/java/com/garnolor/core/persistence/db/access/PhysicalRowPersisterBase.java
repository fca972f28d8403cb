/*
 * Base for statement-based row writers that batch one prepared SQL command. The call order is init
 * on a connection, then putToBatch once per row, then finish. The batch runs automatically every
 * 100 rows, and finish runs any remainder and then closes the statement.
 */
package com.garnolor.core.persistence.db.access;

import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.db.ManagedRowWrapper;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class PhysicalRowPersisterBase {

  protected String command;
  protected PreparedStatement statement;

  /**
   * With 250 rows, the batch executes after row 100 and after row 200, and finish executes the
   * last 50.
   */
  private static final int MAX_BATCH_SIZE = 100;
  private int currentCount = 0;

  public PhysicalRowPersisterBase(String script) {
    command = script;
  }

  public void init(IConnection c) throws SQLException {
    statement = c.prepareStatement(command);
  }

  private void doExecBatch() throws SQLException {
    statement.executeBatch();
    currentCount = 0;
  }

  public void finish() throws SQLException {
    // The statement is closed and cleared even when the final batch fails, so init must be called
    // again before the object is reused.
    try {
      if (currentCount > 0) {
        doExecBatch();
      }
    } finally {
      SqlUtils.safeStatementClose(statement);
      statement = null;
    }
  }

  public void putToBatch(ManagedRowWrapper row) throws SQLException, PersistenceLayerException {
    fillStatement(statement, row);
    statement.addBatch();
    // The counter is incremented before it is compared, so the batch executes exactly when the
    // hundredth pending row is added.
    if (++currentCount == MAX_BATCH_SIZE) {
      doExecBatch();
    }
  }

  public abstract void fillStatement(PreparedStatement statement, ManagedRowWrapper row) throws SQLException, PersistenceLayerException;

}
