package com.garnolor.core.persistence.v2;

import com.garnolor.core.persistence.v2.AtaDbTable.ColInfo;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Simple accessor object for ATA database.
 *
 * Inserts, updates and deletes of single records are buffered in statement
 * batchers. Once changes are buffered and a query is run, the buffered
 * changes are flushed to the underlying database first.
 * 
 * Design:
 *  - function as {@link #find(AtaDbQueryParameters, AtaDbOrderBy)} or 
 *  - {@link #findFirst(AtaDbQueryParameters, AtaDbOrderBy)} use condition 
 *    and automatically flush changes happening in this session 
 *  - function as {@link #delete(Object)} or {@link #insert(Object[])} are 
 *    buffered 
 *  - data stored or deleted are accepted as one (or multiple according to PK) 
 *    objects and parameters
 */
public class AtaDbTableAccessor {
	private final AtaDbTable table;
	
	/** Connection used to prepare statements **/
	private final IConnection connection; 
	
	/** List of columns in this table**/
	private final ColInfo[] columns;
	/** list of primary key columns in this table **/
	private final ColInfo[] pkColumns;
	/** List of data columns in this table (non pk)**/
	private final ColInfo[] dataColumns;
	
	/** Batchers for this table **/
	private final AtaDbStatementBatcher insertBatcher;
	private final AtaDbStatementBatcher updateBatcher;
	private final AtaDbStatementBatcher deleteBatcher;
	
	/**
	 * Create accessor for given table using given transaction.
	 * 
	 * @param transaction we are using
	 * @param table what we are accessing
	 * @param batchSize we use for inserts / updates / deletes. 
	 * 
	 * @throws SQLException on database error
	 */
	public AtaDbTableAccessor(final AtaDbTransaction transaction, final AtaDbTable table, final int batchSize) throws SQLException {
		this.table = table;
		this.connection = transaction.getConnection();
		
		this.columns = table.getColumns();
		this.pkColumns = table.getPkColumns();
		this.dataColumns = table.getDataColumns();
		
		// initialize our statement batchers
		this.insertBatcher = new AtaDbStatementBatcher(transaction.getConnection(), batchSize, table.getInsertSql()) {
			@Override 
			protected void setParameters(PreparedStatement ps, Object[] data) throws SQLException {
				// The row must give one value per table column, in the order of getColumns().
				// Placeholder i + 1 takes data[i].
				for (int i = 0; i < columns.length; i++) {
					AtaDbHelper.setParameter(ps, i + 1, columns[i].dataType, data[i]);
				}
			}
		};
		
		// if we have data columns to update
		if (table.getUpdateSql() == null) {
			this.updateBatcher = null;
		} else {
			this.updateBatcher = new AtaDbStatementBatcher(transaction.getConnection(), batchSize, table.getUpdateSql()) {
				@Override 
				protected void setParameters(PreparedStatement ps, Object[] data) throws SQLException {
					// set parameters for update
					for (int i = 0; i < dataColumns.length; i++) {							
						// The data row holds the key values first and the data values after them,
						// but the UPDATE statement lists the SET placeholders before the WHERE
						// placeholders. With 2 key and 3 data columns, data[2..4] go to
						// placeholders 1..3.
						final Object value = data[i + pkColumns.length];
						AtaDbHelper.setParameter(ps, i + 1, dataColumns[i].dataType, value);
					}
					// set where condition
					for (int i = 0; i < pkColumns.length; i++) {
						final Object value = data[i];
						// Key values fill the placeholders after the SET list. In the 2 key / 3
						// data example, data[0..1] go to placeholders 4..5.
						AtaDbHelper.setParameter(ps, i + 1 + dataColumns.length, pkColumns[i].dataType, value);									
					}
				}
			};
		}
		
		
		// if we have primary key
		if (table.getDeleteSql() == null) {
			this.deleteBatcher = null;
		} else {
			this.deleteBatcher = new AtaDbStatementBatcher(transaction.getConnection(), batchSize, table.getDeleteSql()) {
				@Override 
				protected void setParameters(PreparedStatement ps, Object[] data) throws SQLException {
					// Only the first pkColumns.length entries of the row are read. The index is
					// incremented before binding, so the placeholders are 1-based.
					int index = 0;
					for (ColInfo pkColumn : pkColumns) {
						final Object value = data[index];
						index++;
						AtaDbHelper.setParameter(ps, index, pkColumn.dataType, value);								
					}
				}
			};			
		}
		
	}
	
	/**
	 * Set given columns to given values in all records matching conditions.
	 * Flushes changes to DB.
	 * 
	 * @param columns column / value pairs, operator must be EQ
	 * @param conditions where conditions
	 * @return number of updated records
	 * @throws AtaDbException
	 */
	public int update(final AtaDbQueryParameters columns, final AtaDbQueryParameters conditions) throws AtaDbException {
		if (columns.isEmpty()) {
			throw new AtaDbException("Nothing to update - empty parameters.");
		}
		
		StringBuilder sb = new StringBuilder("UPDATE ")
				.append(table.getFullName())
				.append(" SET ");
		
		columns.accept(new AtaDbQueryParam.AtaDbQueryParamVisitor<StringBuilder, StringBuilder, AtaDbException>() {
			
			@Override
			public StringBuilder visitParameters(final AtaDbQueryParameters parameters, final StringBuilder sb) throws AtaDbException {
				boolean nonEmpty = false;
				for (final AtaDbQueryParam param : parameters) {
					if (!param.isEmpty()) {
						if (nonEmpty) {
							sb.append(", ");
						}
						param.accept(this, sb);
						nonEmpty = true;
					}
				}
				
				return sb;
			}

			
			@Override
			public StringBuilder visitSingleParam(final AtaDbQuerySingleParam param, final StringBuilder sb) throws AtaDbException {
				validateUpdateParameter(param);
				
				sb.append(param.getName());
				sb.append(" = ?");
				
				return sb;
			}

			private void validateUpdateParameter(final AtaDbQuerySingleParam param) throws AtaDbException {
				final String key = param.getName();
				final Object value = param.getValue();
				// A null value is rejected because " = ?" is always appended, while setParameters
				// binds only non-null values. A null value would leave a placeholder unbound and
				// shift every later index.
				if (key == null || value == null) {
					throw new AtaDbException("Neither column name neither column value cannot be null.");
				}
				
				final AtaDbRelationalOperator op = param.getOperator();
				if (!op.equals(AtaDbRelationalOperator.EQ)) {
					throw new AtaDbException(MessageFormat.format("Invalid operator {0}. Should be {1}.", op, AtaDbRelationalOperator.EQ));
				}
				
			}
		}, sb);
		
		if (!conditions.isEmpty()) {
			// The empty prefix is used because the UPDATE statement names no table alias.
			this.addWhereQuery(false, "", sb, conditions);
		}
		
		final String sql = sb.toString();
		try {
			// flush all changes so they can be seen
			flushChanges();
			
			final PreparedStatement ps = connection.prepareStatement(sql);
			try {
				// set values first, then where conditions
				final int index = setParameters(ps, columns);
				setParameters(ps, index, conditions, table);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}
	}
	
	/**
	 * Flush data we buffered up to this point onto given database.
	 * 
	 * @throws AtaDbException
	 */
	public void flushChanges() throws AtaDbException {
		try {
			// Inserts are flushed before updates and deletes, so rows inserted in this session
			// already exist when they are updated or deleted. Buffered changes are not replayed in
			// call order: a delete followed by an insert of the same key still runs the insert
			// first.
			insertBatcher.flush();
			if (updateBatcher != null) {
				updateBatcher.flush();
			}
			if (deleteBatcher != null) {
				deleteBatcher.flush();
			}
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}		
	}
	
	/**
	 * Dispose existing batchers
	 * @throws AtaDbException
	 */
	public void dispose() throws AtaDbException {
		// Only the batchers are disposed here. Changes not yet flushed are not written by this
		// method.
		try {
			insertBatcher.dispose();
			if (updateBatcher != null) {
				updateBatcher.dispose();
			}
			if (deleteBatcher != null) {
				deleteBatcher.dispose();
			}
		} catch (SQLException e) {
			throw new AtaDbException(e);			
		}
	}
	
	/**
	 * Execute search on this table. Please note that this
	 * function flushes changes to DB. Returned iterable holds
	 * statement and result set open until it is disposed.
	 * 
	 * @param params
	 * @param orderBy
	 * @return
	 * @throws AtaDbException
	 */
	public IDisposableIterable<Object[]> find(final AtaDbQueryParameters params, final AtaDbOrderBy orderBy) throws AtaDbException {
		try {
			
			// flush all changes so they can be seen
			flushChanges();
			
			// make select and prepare
			final String sql = makeSelectStatement(params, orderBy);
			final PreparedStatement ps = connection.prepareStatement(sql);
			// The flag marks that ownership of the statement has passed to the returned iterable.
			// The statement is closed here only if binding or execution failed; otherwise the
			// caller's dispose() closes it.
			boolean ok = false;
			try {
				// set parameters
				setParameters(ps, params);
				// and execute
				final ResultSet rs = ps.executeQuery();
				ok = true;
				// The iterable keeps the result set and statement open until dispose() is called.
				return new AtaDbFindIterable(rs, ps) {
					@Override
					protected Object[] convert(final ResultSet rs) throws SQLException {
						return makeRecord(rs);
					}				
				};
			} finally {
				if (!ok) {
					SqlUtils.safeStatementClose(ps); 
				}
			}			
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}
	}	
	
	/**
	 * Returns first element of find. If no record is found, returns null, otherwise
	 * loads values and returns them instead of iterator.
	 * 
	 * Please note, that this function flushes changes to DB.
	 * 
	 * @param params of query
	 * @param orderBy order for query
	 * @return
	 * @throws AtaDbException
	 */
	public Object[] findFirst(final AtaDbQueryParameters params, final AtaDbOrderBy orderBy) throws AtaDbException {
		try {
			// flush all changes so they can be seen
			flushChanges();
			
			// make select and prepare
			final String sql = makeSelectStatement(params, orderBy);
			
			final PreparedStatement ps = connection.prepareStatement(sql);
			try {
				// set parameters
				setParameters(ps, params);
				// and execute
				final ResultSet rs = ps.executeQuery();
				
				try {
					// Only the first row is read, and both the result set and the statement are
					// closed before returning. Null means no match.
					if (rs.next()) {
						return makeRecord(rs);
					}
					
					return null;
				} finally {
					rs.close();
				}				
			} finally {
				ps.close();
			}			
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}		
	}
	
	/**
	 * Returns selected columns of first element of find. If no record is found,
	 * returns null, otherwise loads values and returns them instead of iterator.
	 * 
	 * Please note, that this function flushes changes to DB.
	 * 
	 * @param selectedColumns - columns, which should be used in SELECT query
	 * @param params of query
	 * @param orderBy order for query
	 * @return
	 * @throws AtaDbException
	 */
	public Object[] findFirst(final List<String> selectedColumns, final AtaDbQueryParameters params, final AtaDbOrderBy orderBy) throws AtaDbException {
		try {
			// flush all changes so they can be seen
			flushChanges();
			
			// make select and prepare
			final String sql = makeSelectStatement(selectedColumns, params, orderBy);
			
			final PreparedStatement ps = connection.prepareStatement(sql);
			try {
				// set parameters
				setParameters(ps, params);
				// and execute
				final ResultSet rs = ps.executeQuery();
				
				try {
					if (rs.next()) {
						// Values are read by position, so types are looked up in the order of
						// selectedColumns, matching the SELECT list built from the same list.
						return makeRecord(rs, getColumnTypes(selectedColumns));
					}
					
					return null;
				} finally {
					rs.close();
				}				
			} finally {
				ps.close();
			}			
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}		
	}

	/**
	 * Find records for this table joined with items in joined table. Note
	 * that returned iterator holds statement + resultset open until it
	 * is explicitly disposed.
	 * 
	 * NOTE: parameters for call *must* be for second table *only* !!!!
	 * 
	 * @param joinAcc 
	 * @param columnName
	 * @param params
	 * @param orderBy
	 * @return
	 * @throws AtaDbException
	 */
	public IDisposableIterable<Object[]> findJoin(final AtaDbTableAccessor joinAcc, final String columnName, final AtaDbQueryParameters params, final AtaDbOrderBy orderBy) throws AtaDbException {
		
		// The select SQL of this table must alias it as "d", because the join condition refers to
		// d.<column>. makeRecord reads only the first columns.length result columns as this
		// table's row.
		final StringBuilder sb = new StringBuilder(table.getSelectSql());
		sb.append(" LEFT JOIN ").append(joinAcc.table.getFullName()).append(" j ON d.").append(columnName).append("=j.").append(columnName);
		if (params.count() > 0) {
			// The conditions are prefixed with "j." and are bound with the joined table's column
			// types. Conditions on this table cannot be given here.
			addWhereQuery(false, "j.", sb, params);
		}
		if (orderBy != null) {
			// The ORDER BY column is not prefixed, so a name present in both tables may be
			// ambiguous.
			sb.append(" ORDER BY ").append(orderBy.getColumnName()).append(" ").append(orderBy.getSortType().getTypeText());
		}
		
		final String sql = sb.toString();
		try {
			// flush all changes so they can be seen
			flushChanges();
			
			final PreparedStatement ps = connection.prepareStatement(sql);
			boolean ok = false;
			try {
				// set parameters
				setParameters(ps, params, joinAcc.table);
				// and execute
				final ResultSet rs = ps.executeQuery();
				ok = true;
				return new AtaDbFindIterable(rs, ps) {
					@Override
					protected Object[] convert(final ResultSet rs) throws SQLException {
						return makeRecord(rs);
					}				
				};
			} finally {
				if (!ok) {
					SqlUtils.safeStatementClose(ps); 
				}
			}			
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}		
	}
	
	/**
	 * Types of given columns of this table.
	 * @param columnNames
	 * @return
	 */
	private Class<?>[] getColumnTypes(final List<String> columnNames) {
		final Class<?>[] columnTypes = new Class[columnNames.size()];
		
		int idx = 0;
		for(final String colName : columnNames) {
			columnTypes[idx++] = table.getColumnType(colName);
		}
		return columnTypes;
	}
	
	
	/**
	 * Select of all columns of this table with where clause and order by
	 * @param params
	 * @param orderBy
	 * @return
	 */
	private String makeSelectStatement(final AtaDbQueryParameters params, final AtaDbOrderBy orderBy) {
		return makeSelectStatement(table.getSelectSql(), params, orderBy);
	}
	
	/**
	 * Select of given columns of this table with where clause and order by
	 * @param selectedColumns
	 * @param params
	 * @param orderBy
	 * @return
	 */
	private String makeSelectStatement(final List<String> selectedColumns, final AtaDbQueryParameters params, final AtaDbOrderBy orderBy) {
		
		final StringBuilder sb = new StringBuilder("SELECT");
		// For example, ["a","b"] with prefix "d." appends " d.a,d.b".
		addSelectColumns(sb, "d.", selectedColumns);
		sb.append(" FROM ").append(table.getFullName()).append(" d");		
		
		return makeSelectStatement(sb.toString(), params, orderBy);
	}

	/**
	 * Appends comma separated prefixed column names
	 * @param sb
	 * @param columnPrefix
	 * @param selectedColumns
	 */
	private void addSelectColumns(final StringBuilder sb, final String columnPrefix, final List<String> selectedColumns) {
		boolean first = true;
		for(final String col : selectedColumns) {
			if (first) {
				first = false;
				sb.append(" ").append(columnPrefix).append(col);
			} else {
				sb.append(",").append(columnPrefix).append(col);
			}			
		}
	}
	
	/**
	 * Adds where clause and order by to given select statement
	 * @param selectStatement
	 * @param params
	 * @param orderBy
	 * @return
	 */
	private String makeSelectStatement(final String selectStatement, final AtaDbQueryParameters params, final AtaDbOrderBy orderBy) {
		
		final StringBuilder sb = new StringBuilder(selectStatement);
		
		if (!params.isEmpty()) {
			// The "d." prefix assumes the SELECT text names this table with the alias d.
			addWhereQuery(false, "d.", sb, params);
		}
		if (orderBy != null) {
			sb.append(" ORDER BY ").append(orderBy.getColumnName()).append(" ").append(orderBy.getSortType().getTypeText());
		}
		
		return sb.toString();		
	}

	/**
	 * Appends where conditions with placeholders for non-null values
	 * @param inWhereClause whether " WHERE " was already appended
	 * @param columnPrefix
	 * @param sb
	 * @param params
	 */
	private void addWhereQuery(final boolean inWhereClause, final String columnPrefix, final StringBuilder sb, final AtaDbQueryParameters params) {
		if (!inWhereClause) {
			sb.append(" WHERE ");			
		}
				
		// This visitor must walk the parameters in the same order as setParameters and emit one
		// placeholder per value bound there. IS NULL and IS NOT NULL emit none, and an IN with n
		// values emits n.
		params.accept(new AtaDbQueryParam.AtaDbQueryParamVisitor<StringBuilder, StringBuilder, RuntimeException>() {

			@Override
			public StringBuilder visitParameters(final AtaDbQueryParameters parameters, final StringBuilder sb) {
				int nonEmptyCount = 0;
				for (final AtaDbQueryParam param : parameters) {
					if (!param.isEmpty()) {
						nonEmptyCount++;
					}
				}
				
				// no query parameters
				if (nonEmptyCount == 0) {
					return sb;
				}
				
				// A group with several non-empty parameters is wrapped in parentheses. This keeps
				// its AND/OR operator from mixing with that of an enclosing group or with a
				// following " AND ".
				if (nonEmptyCount > 1) {
					sb.append("("); 
				}
				appendParameters(parameters, sb);
				if (nonEmptyCount > 1) {
					sb.append(")"); 
				}
				
				return sb;
			}

			private void appendParameters(final AtaDbQueryParameters parameters,
					final StringBuilder sb) {
				boolean nonEmpty = false;
				for (final AtaDbQueryParam param : parameters) {
					if (!param.isEmpty()) {
						if (nonEmpty) {
							sb.append(" ").append(parameters.getOperator().getOperatorText()).append(" ");
						}
						param.accept(this, sb);
						nonEmpty = true;
					}
				}					
			}
			
			@Override
			public StringBuilder visitSingleParam(final AtaDbQuerySingleParam param, final StringBuilder sb) {
				
				// A null value has no placeholder, because SQL comparison with NULL never matches.
				// Only EQ and NE can be expressed, as IS NULL and IS NOT NULL; any other operator
				// is rejected.
				if (param.getValue() == null) {
					if (param.getOperator() == AtaDbRelationalOperator.EQ) {
						sb
						.append(columnPrefix)
						.append(param.getName())
						.append(" IS NULL");
					} else if (param.getOperator() == AtaDbRelationalOperator.NE) {
						sb
						.append(columnPrefix)
						.append(param.getName())
						.append(" IS NOT NULL");
					} else {
						throw new IllegalArgumentException("Parametr " + param.getName() + " is null and operator is " + param.getOperator());
					}
				} else {
					// more parameter stuff
					if (param.getOperator() == AtaDbRelationalOperator.IN) {
						sb
						.append(columnPrefix)
						.append(param.getName())
						.append(" ")
						.append(param.getOperator().getOperatorText());
						
						if (param.getValue() instanceof Object[]) {
							final Object[] pArr = (Object[]) param.getValue();
							// An empty list would produce "IN ()", which is not valid SQL, so it
							// is rejected while the SQL is built. Three values produce " (?,?,?)".
							if (pArr.length < 1) {
								throw new IllegalArgumentException("Parametr " + param.getName() + " is empty array");
							}
							sb.append(" (?");
							for (int i = 1; i < pArr.length; i++) {
								sb.append(",?");
							}
							sb.append(")");
						} else if (param.getValue() instanceof Collection) {
							final Collection<Object> collection = (Collection<Object>) param.getValue();
							if (collection.isEmpty()) {
								throw new IllegalArgumentException("Parametr " + param.getName() + " is empty collection");
							}
							sb.append(" (?");
							for (int i = 1; i < collection.size(); i++) {
								sb.append(",?");
							}
							sb.append(")");
						} else {
							// Any value other than an array or a Collection is rejected here.
							// Because the WHERE text is built before binding, setParameters can
							// assume a Collection when the value is not an array.
							throw new IllegalArgumentException("Parametr " + param.getName() + " is not Object[] but operator is " + param.getOperator());
						}						
								
					} else if (param.getOperator() == AtaDbRelationalOperator.LOWER_EQ) {
						// The column is wrapped in LOWER() and the bound value is passed
						// unchanged.
						sb
						.append("LOWER(").append(columnPrefix).append(param.getName()).append(") ")
						.append(param.getOperator().getOperatorText())
						.append(" ?");
					} else {				
						sb
						.append(columnPrefix)
						.append(param.getName())
						.append(" ")
						.append(param.getOperator().getOperatorText())
						.append(" ?");
					}					
				}
				
				return sb;
			}			
		}, sb);
		
	}

	/**
	 * Set parameters of prepared statement
	 * @param ps
	 * @param params
	 * @return next parameter index
	 * @throws SQLException
	 */
	private int setParameters(final PreparedStatement ps, final AtaDbQueryParameters params) throws SQLException {
		return setParameters(ps, params, table);
	}

	/**
	 * Set parameters using column types of given table
	 * @param ps
	 * @param params
	 * @param givenTable
	 * @return next parameter index
	 * @throws SQLException
	 */
	private int setParameters(final PreparedStatement ps, final AtaDbQueryParameters params, final AtaDbTable givenTable) throws SQLException {
		return this.setParameters(ps, 1, params, givenTable);
	}

	/**
	 * Set non-null parameter values starting at given index
	 * @param ps
	 * @param startIndex
	 * @param params
	 * @param givenTable
	 * @return next parameter index
	 * @throws SQLException
	 */
	private int setParameters(final PreparedStatement ps, final int startIndex, final AtaDbQueryParameters params, final AtaDbTable givenTable) throws SQLException {
		// A one-element array is used so the anonymous visitor can advance the shared index. The
		// method returns the next free placeholder: starting at 1 with two scalar values and an IN
		// of three values, it returns 6.
		final int[] index = new int[] {startIndex};
		params.accept(new AtaDbQueryParam.AtaDbQueryParamVisitor<Void, Void, SQLException>() {
			@Override
			public Void visitParameters(final AtaDbQueryParameters parameters, final Void value) throws SQLException {
				for (final AtaDbQueryParam param : parameters) {
					param.accept(this, value);
				}
				return value;
			}

			@Override
			public Void visitSingleParam(final AtaDbQuerySingleParam param, final Void value) throws SQLException {
				// Null values are skipped to match the IS NULL / IS NOT NULL forms in
				// addWhereQuery, which have no placeholder.
				if (param.getValue() != null) {
					if (param.getOperator() == AtaDbRelationalOperator.IN) {
						if (param.getValue() instanceof Object[]) {
							final Object[] pArr = (Object[]) param.getValue();
							for(Object p : pArr) {
								// The type is looked up in givenTable by column name. For join
								// parameters that must be the joined table, not this one.
								AtaDbHelper.setParameter(ps, index[0]++, givenTable.getColumnType(param.getName()), p);
							}
						} else {
							Collection<Object> collection = (Collection<Object>)param.getValue();
							for(Object p : collection) {
								AtaDbHelper.setParameter(ps, index[0]++, givenTable.getColumnType(param.getName()), p);
							}
						}
						
					} else {
						AtaDbHelper.setParameter(ps, index[0]++, givenTable.getColumnType(param.getName()), param.getValue());
					}					
				}
				return value;
			}
		}, null);
		
		
		return index[0];
	}
	
	/** 
	 * Convert current row of result set into record of all columns
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private Object[] makeRecord(final ResultSet rs) throws SQLException {
		final Object[] row = new Object[columns.length];
		
		for(int i = 0; i < columns.length; i++) {
			// Result column i + 1 must hold columns[i]. This relies on the select SQL listing all
			// columns in getColumns() order.
			row[i] = AtaDbHelper.getValue(rs, i + 1, columns[i].dataType);
		}
		
		return row;
	}
		
	/**
	 * Convert current row of result set using given column types
	 * @param rs
	 * @param columnTypes
	 * @return
	 * @throws SQLException
	 */
	private Object[] makeRecord(final ResultSet rs, final Class<?>[] columnTypes) throws SQLException {
		final Object[] row = new Object[columnTypes.length];
		
		for(int i = 0; i < columnTypes.length; i++) {
			row[i] = AtaDbHelper.getValue(rs, i + 1, columnTypes[i]);
		}
		
		return row;
	}	
	
	/**
	 * Convert current row of result set using given columns
	 * @param rs
	 * @param selectedColumns
	 * @return
	 * @throws SQLException
	 */
	private Object[] makeRecord(final ResultSet rs, final List<ColInfo> selectedColumns) throws SQLException {
		final Object[] row = new Object[selectedColumns.size()];
		
		for(int i = 0; i < selectedColumns.size(); i++) {
			row[i] = AtaDbHelper.getValue(rs, i + 1, selectedColumns.get(i).dataType);
		}
		
		return row;
	}	
	
	/**
	 * Insert data using batching mechanism
	 * @throws AtaDbException
	 */
	public void insert(final Object[] data) throws AtaDbException {
		try {
			insertBatcher.enlist(data);	
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}						
	}
	
	/**
	 * Update data using batching mechanism
	 * @throws AtaDbException
	 */
	public void update(final Object[] data) throws AtaDbException {
		try {
			// This is only valid when the table has update SQL; otherwise updateBatcher is null.
			// The row is pk values first, then data values.
			updateBatcher.enlist(data);	
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}						
	}	

	/**
	 * Delete record with given primary key values using batching mechanism
	 * @param data
	 * @throws AtaDbException
	 */
	public void delete(final Object[] data) throws AtaDbException {
		try {
			// This is only valid when the table has delete SQL. The row holds the primary key
			// values in pkColumns order.
			deleteBatcher.enlist(data);	
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}		
	}
	
	/**
	 * Delete record of table with single column primary key
	 * @param pk
	 * @throws AtaDbException
	 */
	public void delete(final Object pk) throws AtaDbException {
		// The single value is wrapped as a one-element key row, so the table must have exactly one
		// key column.
		if (pkColumns.length != 1) {
			throw new AtaDbException("Table " + table.getFullName()+ " does not have one pk");				
		}
		
		final Object[] pks = new Object[1];
		pks[0] = pk;
		delete(pks);
		
	}
	
	/**
	 * 
	 * delete all  from table
	 * @throws AtaDbException
	 */
	public void delete() throws AtaDbException{
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ").append(table.getFullName());
		// With no parameters, no WHERE is appended and every row of the table is deleted.
		executeSql(sb.toString(), AtaDbQueryParameters.NO_PARAMS);
	}
	/**
	 * delete from table with matching params
	 * @param params
	 * @throws AtaDbException
	 */
	public void delete(final AtaDbQueryParameters params) throws AtaDbException {
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ").append(table.getFullName());
		if (!params.isEmpty()) {
			addWhereQuery(false, "", sb, params);
		}
		executeSql(sb.toString(), params);
	}
	private int executeSql(String sql, final AtaDbQueryParameters params)
			throws AtaDbException {
		try {
			// flush all changes so they can be seen
			flushChanges();
			
			final PreparedStatement ps = connection.prepareStatement(sql );
			try {				
				// set variables
				setParameters(ps, params);
				return ps.executeUpdate();
				
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new AtaDbException(e);
		}
	}
	 
	
	
	/**
	 * Find iterator to wrap around records. NOTE that it holds
	 * result set and statement open, so user must release them
	 * by calling dispose.
	 */
	private static abstract class AtaDbFindIterable implements IDisposableIterable<Object[]> {
		private final ResultSet delegate;
		private final PreparedStatement ps;
		
		public AtaDbFindIterable(final ResultSet rs, final PreparedStatement ps) {
			this.delegate = rs;
			this.ps = ps;
		}
		
		protected abstract Object[] convert(final ResultSet rs) throws SQLException;
		
		@Override
		public void dispose() throws AtaDbException {
			SqlUtils.safeResultSetClose(delegate);
			SqlUtils.safeStatementClose(ps);
		}

		@Override
		public Iterator<Object[]> iterator() {
			return new AbstractLazyIterator<Object[]>() {
				@Override
				protected Object[] loadNextElement() {
					try {
						// Returning null ends the iteration when the result set is exhausted. All
						// iterators from one instance share the same cursor, so the rows can be
						// walked only once.
						if (!delegate.next()) {
							return null;
						}
						
						return convert(delegate);						
					} catch (SQLException e) {
						// The SQLException is wrapped because Iterator methods cannot throw
						// checked exceptions.
						throw new WrappingRuntimeException(e);
					}														
				}
				
			};
		};						
	}
	
	/**
	 * Creates find results builder, which allows to find data from multiple 
	 * joined tables
	 *
	 * @param params
	 * @param orderBy
	 * @return
	 */
	public AtaDbFindBuilder buildFinder(final AtaDbQueryParameters params, final AtaDbOrderBy orderBy) {
		return new AtaDbFindBuilder(this, params, orderBy);
	}
	
	/**
	 * Builder to work with this table
	 *
	 */
	public static class AtaDbFindBuilder {
		private final AtaDbTableAccessor mainAcc;
		private final AtaDbQueryParameters mainParams;
		private final AtaDbOrderBy mainOrderBy;
		private final List<AtaDbJoinInfo> joins = new ArrayList<AtaDbJoinInfo>(2);
		private final List<AtaDbJoinInfoParams> joinParams = new ArrayList<AtaDbJoinInfoParams>(2);
		private final List<AtaDbJoinInfoOrderBy> joinOrderBy = new ArrayList<AtaDbJoinInfoOrderBy>(2);
				
		public AtaDbFindBuilder(final AtaDbTableAccessor acc, final AtaDbQueryParameters params, final AtaDbOrderBy orderBy) {
			this.mainAcc = acc;
			this.mainParams = params;
			this.mainOrderBy = orderBy;			
		}
		
		/**
		 * Join two instances using same column.
		 * 
		 * @param joinAcc
		 * @param joinColumn
		 * @return
		 */
		public AtaDbFindBuilder join(final AtaDbTableAccessor joinAcc, final String joinColumn) {
			joins.add(new AtaDbJoinInfo(mainAcc, joinAcc, joinColumn, joinColumn));
			return this;
		}
		
		/**
		 * Join two instances using other column.
		 * 
		 * @param thisColumn
		 * @param joinAcc
		 * @param joinColumn
		 * @return
		 */
		public AtaDbFindBuilder join(final String thisColumn, final AtaDbTableAccessor joinAcc, final String joinColumn) {
			joins.add(new AtaDbJoinInfo(mainAcc, joinAcc, thisColumn, joinColumn));
			return this;
		}
		
		
		/**
		 * Join two instances using same column. Neither of tables
		 * has to be the main one.
		 * 
		 * @param firstAcc
		 * @param secondAcc
		 * @param joinColumn
		 * @return
		 */
		public AtaDbFindBuilder join(final AtaDbTableAccessor firstAcc, final AtaDbTableAccessor secondAcc, final String joinColumn) {
			joins.add(new AtaDbJoinInfo(firstAcc, secondAcc, joinColumn, joinColumn));
			return this;
		}
		
		/**
		 * Join two instances using given column
		 * @param firstAcc
		 * @param secondAcc
		 * @param firstColumn
		 * @param secondColumn
		 * @return
		 */
		public AtaDbFindBuilder join(final AtaDbTableAccessor firstAcc, final AtaDbTableAccessor secondAcc, final String firstColumn, final String secondColumn) {
			joins.add(new AtaDbJoinInfo(firstAcc, secondAcc, firstColumn, secondColumn));
			return this;
		}
		
		/**
		 * Specify where parameters for table.
		 * @param acc
		 * @param params
		 * @return
		 */
		public AtaDbFindBuilder where(final AtaDbTableAccessor acc, final AtaDbQueryParameters params) {
			joinParams.add(new AtaDbJoinInfoParams(acc, params));
			return this;
		}
		
		public AtaDbFindBuilder orderBy(final AtaDbTableAccessor acc, final AtaDbOrderBy orderBy) {
			joinOrderBy.add(new AtaDbJoinInfoOrderBy(acc, orderBy));
			return this;
		}
		
		/**
		 * Execute find. Note that we return disposable iterable, thus user
		 * must call {@link IDisposableIterable#dispose()} on result from this 
		 * function
		 * 
		 * @return
		 * @throws AtaDbException
		 */
		public IDisposableIterable<Object[]> execute() throws AtaDbException {
			final List<ColInfo> selectedColumns = new ArrayList<AtaDbTable.ColInfo>();
			
			final StringBuilder sb = new StringBuilder("SELECT ");
			final ColInfo[] cols = mainAcc.table.getColumns();
			// first column is appended without leading comma
			sb.append(mainAcc.table.getFullName()).append(".").append(cols[0].name);
			selectedColumns.add(cols[0]);
			String prefix = "," + mainAcc.table.getFullName() + ".";
			for(int i = 1; i < cols.length; i++) {
				sb.append(prefix).append(cols[i].name);
				// selectedColumns is filled in the same order as the SELECT list, so makeRecord
				// can map result positions to column types.
				selectedColumns.add(cols[i]);
			}
			
			for(int i = 0; i < joins.size(); i++) {
				prefix = "," + joins.get(i).getTableName2() + ".";
				// Only the second table of each join contributes columns. The first table must be
				// the main table or the second table of an earlier join, so that it is already in
				// the FROM clause.
				for(final ColInfo ci : joins.get(i).acc2.table.getColumns()) {
					sb.append(prefix).append(ci.name);
					selectedColumns.add(ci);
				}
			}
					
			sb.append(" FROM ").append(mainAcc.table.getFullName());
			for(int i = 0; i < joins.size(); i++) {
				sb.append(" LEFT JOIN ").append(joins.get(i).acc2.table.getFullName())
				.append(" ON ").append(joins.get(i).getTableName1()).append(".").append(joins.get(i).joinColumn1)
				.append("=").append(joins.get(i).getTableName2()).append(".").append(joins.get(i).joinColumn2);
			}
			
			boolean inWhere = false;
			if (mainParams != null) {
				// Main conditions come first and open the WHERE clause. Every later group is
				// joined with " AND " and skips adding WHERE again.
				mainAcc.addWhereQuery(inWhere, mainAcc.table.getFullName() + ".", sb, mainParams);
				inWhere = true;
			}
			
			for (final AtaDbJoinInfoParams jp : joinParams) {
				if (inWhere) {
					sb.append(" AND ");
				}
				mainAcc.addWhereQuery(inWhere, jp.acc.table.getFullName() + ".", sb, jp.params);
				inWhere = true;
			}
			
			boolean inOrderBy = false;
			if (mainOrderBy != null) {
				// Main ordering comes first, followed by the join orderings in the order they were
				// added, separated by commas.
				sb.append(" ORDER BY ").append(mainAcc.table.getFullName()).append(".").append(mainOrderBy.getColumnName()).append(" ").append(mainOrderBy.getSortType().getTypeText());
				inOrderBy = true;
			}
			for (final AtaDbJoinInfoOrderBy jo : joinOrderBy) {
				if (inOrderBy) {
					sb.append(",");
				} else {
					sb.append(" ORDER BY ");
				}				
				
				sb.append(jo.acc.table.getFullName()).append(".").append(jo.orderBy.getColumnName()).append(" ").append(jo.orderBy.getSortType().getTypeText());
				inOrderBy = true;
			}
			
			final String sql = sb.toString();
			try {
				// flush all changes so they can be seen
				mainAcc.flushChanges();
				
				final PreparedStatement ps = mainAcc.connection.prepareStatement(sql);
				boolean ok = false;
				try {
					int index = 1;
					// set parameters
					if (mainParams != null) {
						// Binding follows the WHERE order: main parameters with the main table's
						// types, then each join's parameters, continuing from the returned index.
						index = mainAcc.setParameters(ps, mainParams);
					}
					
					for (final AtaDbJoinInfoParams jp : joinParams) {
						index = mainAcc.setParameters(ps, index, jp.params, jp.acc.table);
					}
					
					
					// and execute
					final ResultSet rs = ps.executeQuery();
					ok = true;
					return new AtaDbFindIterable(rs, ps) {
						@Override
						protected Object[] convert(final ResultSet rs) throws SQLException {
							// The row covers the main table's columns and then each joined table's
							// columns, in join order.
							return mainAcc.makeRecord(rs, selectedColumns);
						}				
					};
				} finally {
					if (!ok) {
						SqlUtils.safeStatementClose(ps); 
					}
				}			
			} catch (SQLException e) {
				throw new AtaDbException(e);
			}		
		}
	}
	
	/**
	 * Class that holds data about general join action
	 *
	 */
	private static class AtaDbJoinInfo {
		private final AtaDbTableAccessor acc1;
		private final AtaDbTableAccessor acc2;
		private final String joinColumn1;
		private final String joinColumn2;
		
		public AtaDbJoinInfo(final AtaDbTableAccessor acc1, final AtaDbTableAccessor acc2, final String joinColumn1, final String joinColumn2) {
			this.acc1 = acc1;
			this.acc2 = acc2;
			this.joinColumn1 = joinColumn1;
			this.joinColumn2 = joinColumn2;
		}
		
		public String getTableName1() {
			return acc1.table.getFullName();
		}
		
		public String getTableName2() {
			return acc2.table.getFullName();
		}
	}
	
	/**
	 * Class describing query parameters for given table
	 *
	 */
	private static class AtaDbJoinInfoParams {
		private final AtaDbTableAccessor acc;
		private final AtaDbQueryParameters params;
		
		public AtaDbJoinInfoParams(final AtaDbTableAccessor acc, final AtaDbQueryParameters params) {
			this.acc = acc;
			this.params = params;
		}
	}
	
	/**
	 * Holds the ordering requested for one table in a joined find.
	 */
	private static class AtaDbJoinInfoOrderBy {
		private final AtaDbTableAccessor acc;
		private final AtaDbOrderBy orderBy;
		
		public AtaDbJoinInfoOrderBy(final AtaDbTableAccessor acc, final AtaDbOrderBy orderBy) {
			this.acc = acc;
			this.orderBy = orderBy;
		}		
	}
}
