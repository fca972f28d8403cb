package com.garnolor.core.persistence.aggregator;

import com.garnolor.core.persistence.PersistenceColumnType;

/**
 * Stores method and column for aggregation
 */
public class AggregationDefinition {

	/**
	 * Aggregation method
	 */
	private AggregationMethod method;

	/**
	 * Source column name
	 */
	private String columnName;

	/**
	 * Result key in map
	 */
	private String key;

	/**
	 * Type of the result column
	 */
	private PersistenceColumnType resultType;

	/**
	 * Aggregation definition, which specifies aggregation method and column.
	 * @param method
	 * @param columnName
	 */
	public AggregationDefinition(AggregationMethod method, String columnName, String key, PersistenceColumnType resultType) {
		// Nothing is checked here. resultType is dereferenced by convertValue for every non-null
		// result, and for COUNT a columnName of "*" or null counts all rows.
		this.method = method;
		this.columnName = columnName;
		// Key under which the result is stored in the result map; it shares that map with the
		// group-by column names.
		this.key = key;
		this.resultType = resultType;
	}

	/**
	 * Column to be aggregated
	 * @return
	 */
	public String getColumn() {
		return columnName;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Aggregation method
	 * @return
	 */
	public AggregationMethod getMethod() {
		return method;
	}

	/**
	 * Result type of this aggregation
	 * @return
	 */
	public PersistenceColumnType getResultType() {
		return resultType;
	}

}
