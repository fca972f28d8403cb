package com.garnolor.core.persistence.aggregator;

/**
 * Simple enumeration of aggregation methods
 *
 * NOTE: every aggregation method currently requires additional implementation inside AggregationComputerFactory
 */
public enum AggregationMethod {

	/**
	 * Adding a constant without a case in createComputerFor makes that method throw
	 * IllegalArgumentException at runtime.
	 */
	MIN, MAX, COUNT

}
