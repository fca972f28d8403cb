package com.garnolor.core.persistence;

import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;
import com.garnolor.core.persistence.db.OrderingDefinition;

import java.util.List;
import java.util.Map;

/**
 * The table accessor object doing actual data operations.
 */
public interface ITableAccessor {

	/**
	 * Creates a new row object for the given id; the id is typed Object, so its type is not
	 * checked here.
	 */
	public ITableRow createNew(Object id);

	/**
	 * Like find, but ordered by orderings and paged: the first offset rows are skipped, then at
	 * most count rows are returned. The returned iterator must be closed, as LocalAggregator does
	 * in a finally block.
	 */
	public ITableRowIterator findSorted(Map<String, Object> columnValues, final List<OrderingDefinition> orderings,
	                                    int offset, int count) throws PersistenceLayerException;

	/**
	 * Provides iterator of data corresponding to the filters
	 *
	 * @param columnValues filter for the value extraction
	 * @return
	 */
	public ITableRowIterator find(Map<String, Object> columnValues) throws PersistenceLayerException;

	/**
	 * Returns the first one in found items.
	 *
	 * @param columnValues filter for the value extraction
	 * @return
	 */
	public ITableRow findFirst(Map<String, Object> columnValues) throws PersistenceLayerException;

	/**
	 * Performs aggregation for selected column.
	 *
	 * @param aggList
	 * @param columns       null for aggregation on complete table
	 * @param columnFilters
	 * @return
	 * @throws PersistenceLayerException
	 */
	public List<AggregationResultRow> aggregate(List<AggregationDefinition> aggList,
	                                            List<String> columns, Map<String, Object> columnFilters) throws PersistenceLayerException;

	/**
	 * Builds an in-list on one column, restricted by columnFilters. The result has its own
	 * dispose, which callers must call when done.
	 */
	public IPersistenceInList createInList(String columnName,
	                                       Map<String, Object> columnFilters) throws PersistenceLayerException;

}
