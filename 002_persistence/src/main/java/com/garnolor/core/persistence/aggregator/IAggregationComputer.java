package com.garnolor.core.persistence.aggregator;

import com.garnolor.core.persistence.IPersistedTable;

import java.util.List;

/**
 * Definition of aggregation, which should be added
 */
public interface IAggregationComputer {

	/**
	 * This method is used to validate aggregator, e.g. check that columns, which are requested, do exist in the table
	 *
	 * @param table to be validated
	 * @param messages list of messages, that will be filled with any errors
	 */
	public void validate(IPersistedTable table, List<String> messages);

	/**
	 * Creates instance of the aggregation
	 *
	 * @return
	 */
	public IAggregationComputerInstance createInstance();

}
