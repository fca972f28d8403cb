package com.garnolor.core.persistence.aggregator;

import com.garnolor.core.persistence.ITableRow;

/**
 * Defines instance of aggregation operation, which can hold partial results (so it is stateful).
 */
public interface IAggregationComputerInstance {

	/**
	 * Add new row of data, which should be aggregated.
	 * @param data
	 */
	public void addRow(final ITableRow data);

	/**
	 * Provides value represented by aggregation instance
	 *
	 * @return
	 */
	public Object gatherAggregationValue();

	/**
	 * Gets result key of this aggregation
	 *
	 * @return
	 */
	public String getKey();

	/**
	 * Resets state of this computer (e.g. empties temporary counter of number of rows).
	 */
	public void reset();

}
