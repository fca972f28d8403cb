/*
 * Turns a SQL script into a CommandSequence bound to the connection given at construction.
 */
package com.garnolor.core.sql.database;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.AssertUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ConnectionHelper {
	private IConnection connection;

	public ConnectionHelper(DatabaseModule module, IConnection connection)
			throws SQLException {
		AssertUtil.assertNotNull(connection,
				"null connection passed to the ConnectionHelper");
		this.connection = connection;
	}

	private String[] splitScript(String sqlScript) {
		List<String> list = new ArrayList<String>();
		// Every ';' ends a command, including one inside a quoted literal or a comment.
		StringTokenizer st = new StringTokenizer(sqlScript, ";");
		while (st.hasMoreTokens()) {
			String sql = st.nextToken();
			// Blank pieces are dropped but kept pieces are not trimmed; e.g. "a; ;b" yields "a"
			// and "b".
			if (sql.trim().length() > 0) {
				list.add(sql);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	public CommandSequence createCommandSequenceForScript(String sqlScript)
			throws SQLException {
		String[] commands = splitScript(sqlScript);
		return new CommandSequence(connection, commands);
	}
}
