/*
 * Turns a table definition into column metadata and four SQL strings, all built once in the
 * constructor: an INSERT of every column, an UPDATE of the data columns keyed by primary key, a
 * DELETE by primary key, and a SELECT of every column. The name is used as given, and AtaDbLayer
 * passes it in with its prefix already added. Primary-key columns must come before all other
 * columns, or construction fails.
 */
package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.io.jdbc.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AtaDbTable {

	public static class ColInfo {
		public final String name;
		public final Class<?> dataType;

		public ColInfo(String name, Class<?> type){
			this.name=name;
			this.dataType=type;
		}
	}
	
	private final String fullName;

	private final ColInfo[] columns;
	
	private final ColInfo[] pkColumns;

	private final ColInfo[] dataColumns;
	
	private final Map<String,Class<?>> columnTypeMap=new HashMap<String, Class<?>>();
	
	private final String insertSql;
	
	private final String updateSql;
	
	private final String deleteSql;
	
	private final String selectSql;
	
	public AtaDbTable(AtaDbLayer layer, Table table) throws AtaDbException {
		this.fullName=table.getName();
		// Names are collected first so each column in the full list can be classed as key or data
		// with a set lookup.
		final Set<String> pkColumnNames=new HashSet<String>();
		final Table.Column[] pkCols = table.getPkColumns();
		this.pkColumns=new ColInfo[pkCols.length];
		for(int i=0; i<pkCols.length; i++){
			pkColumns[i]=new ColInfo(pkCols[i].getName(), pkCols[i].getClazz());
			pkColumnNames.add(pkCols[i].getName());
		}
		// afterPKs becomes true at the first non-key column, and any key column seen after that
		// throws; e.g. columns (id, name, code) with keys id and code fail on code.
		boolean afterPKs=false;
		final List<ColInfo> dataCols=new ArrayList<ColInfo>();
		final List<ColInfo> cols=new ArrayList<ColInfo>();
		for(Table.Column c:table.getColumns()){
			// Keyed by exact column name, so if a name repeats, its later type replaces the
			// earlier one.
			columnTypeMap.put(c.getName(), c.getClazz());
			final ColInfo ci=new ColInfo(c.getName(), c.getClazz());
			cols.add(ci);
			if(pkColumnNames.contains(c.getName())){
				if(afterPKs){
					throw new AtaDbException(MessageFormat.format("Column {0} in table {1} is primary key but there is another non-PK column before it.", c.getName(), fullName));
				}
			}else{
				afterPKs=true;
				dataCols.add(ci);
			}
		}
		this.columns=cols.toArray(new ColInfo[cols.size()]);
		this.dataColumns=dataCols.toArray(new ColInfo[dataCols.size()]);
		this.insertSql=createInsertStatement();
		this.updateSql=createUpdateStatement();
		this.deleteSql=createDeleteStatement();
		this.selectSql=createSelectStatement();
	}
	
	public String getFullName() {
		return fullName;
	}


	public ColInfo[] getColumns() {
		return columns;
	}

	
	public ColInfo[] getPkColumns() {
		return pkColumns;
	}
	
	public ColInfo[] getDataColumns() {
		return dataColumns;
	}

	
	/**
	 * Unknown names throw IllegalArgumentException instead of returning null.
	 */
	public Class<?> getColumnType(String name) {
		final Class<?> clazz=columnTypeMap.get(name);
		if(clazz==null){
			throw new IllegalArgumentException(MessageFormat.format("Table {0} does not have column {1}", fullName, name));
		}
		return clazz;
	}

	public String getInsertSql() {
		return insertSql;
	}

	public String getUpdateSql() {
		return updateSql;
	}

	public String getDeleteSql() {
		return deleteSql;
	}

	public String getSelectSql() {
		return selectSql;
	}


	/**
	 * Each name and placeholder gets a leading comma that substring(1) strips; e.g. columns id and
	 * name give "INSERT INTO t (id,name) values (?,?)". An empty column list makes substring(1)
	 * throw.
	 */
	private String createInsertStatement(){
		final StringBuilder columnList=new StringBuilder();
		final StringBuilder placeholderList=new StringBuilder();
		for(ColInfo ci:columns){
			columnList.append(',').append(ci.name);
			placeholderList.append(",?");
		}
		StringBuilder sb=new StringBuilder("INSERT INTO ");
		sb.append(fullName).append(" (");
		sb.append(columnList.substring(1));
		sb.append(") values (");
		sb.append(placeholderList.substring(1));
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Returns null when there are no data columns or no key columns, so callers must check
	 * getUpdateSql before using it.
	 */
	private String createUpdateStatement() {
		if(dataColumns.length<1){
			return null;
		}
		if(pkColumns.length<1){
			return null;
		}
		final StringBuilder setList=new StringBuilder();
		for(ColInfo ci:dataColumns){
			setList.append(',').append(ci.name).append(" = ?");
		}
		StringBuilder sb=new StringBuilder("UPDATE ");
		sb.append(fullName).append(" SET ");
		sb.append(setList.substring(1));
		// The key placeholders come after the SET placeholders, so key values are bound after all
		// data values.
		sb.append(createWherePk());
		return sb.toString();
	}

	private String createDeleteStatement() {
		if(pkColumns.length<1){
			return null;
		}
		StringBuilder sb=new StringBuilder("DELETE FROM ");
		sb.append(fullName);
		sb.append(createWherePk());
		return sb.toString();
	}

	/**
	 * E.g. keys a and b give " WHERE a = ? AND b = ?", with the leading space needed for
	 * appending.
	 */
	private String createWherePk() {
		final StringBuilder sb=new StringBuilder(" WHERE ");
		boolean first=true;
		for(ColInfo ci:pkColumns){
			if(first){
				first=false;
			}else{
				sb.append(" AND ");
			}
			sb.append(ci.name).append(" = ?");
		}
		return sb.toString();
	}

	/**
	 * The table is aliased d and each column is written as d.name; no WHERE clause is added here.
	 */
	private String createSelectStatement() {
		StringBuilder columnList=new StringBuilder();
		for(ColInfo ci:columns){
			columnList.append(",d.").append(ci.name);
		}
		StringBuilder sb=new StringBuilder("SELECT ").append(columnList.substring(1));
		sb.append(" FROM ").append(fullName).append(" d");
		return sb.toString();
	}
}
