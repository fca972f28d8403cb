package com.garnolor.core.persistence.aggregator;

import java.util.Map;

/**
 * Result row of aggregation, contains columns and their values
 */
public class AggregationResultRow {
	private Map<String, Object> values;

	/**
	 * Result row class
	 * @param map
	 */
	public AggregationResultRow(Map<String, Object> map) {
		// The map is stored as passed, not copied, so getValueMap exposes it to caller changes.
		this.values = map;
	}

	/**
	 * Value of the column in the result
	 *
	 * @param name
	 * @return
	 */
	public Object getColumnValue(String name) {
		// Returns null both for unknown names and for null aggregates such as MIN over no values.
		return values.get(name);
	}

	/**
	 * Map of the result rowr
	 *
	 * @return
	 */
	public Map<String, Object> getValueMap() {
		return this.values;
	}
}
