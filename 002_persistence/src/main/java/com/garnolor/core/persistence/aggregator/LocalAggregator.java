/*
 * Computes grouped aggregations in memory. Each row from an ITableRowIterator is keyed by the
 * serialized values of its group-by columns and fed to that group's AggregationEntry, which holds
 * its own instance of every computer. Once the iterator is drained and closed, each entry becomes
 * one AggregationResultRow holding its group values and its aggregation results. key2aggs is never
 * cleared, so a second aggregate call on the same object adds to the first call's groups.
 */
package com.garnolor.core.persistence.aggregator;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.utils.PersistenceSerializeUtil;
import com.garnolor.dqc.commons.util.FastStringBuffer;
import com.garnolor.dqc.commons.util.IteratorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregator class, computing aggregations locally.
 *
 */
public class LocalAggregator {

	protected IAggregationComputer[] computers;
	protected String[] columns;
	protected IPersistedTable table;

	/**
	 * Stored aggregated entries
	 */
	private Map<String, AggregationEntry> key2aggs = new HashMap<String, AggregationEntry>();

	/**
	 * Simple local aggregator.
	 * @param aggValues list of aggregation definitions
	 * @param columns group by columns. If null then aggregation is done on full table.
	 * @param table
	 */
	public LocalAggregator(List<AggregationDefinition> aggValues,
						   List<String> columns, IPersistedTable table) {

		// One computer per definition, in list order; an unsupported method throws here, before
		// any rows are read.
		this.computers = createComputers(aggValues);
		// A null group list becomes an empty array, so every row falls into a single group with an
		// empty key.
		this.columns = columns == null ? new String[0] : columns.toArray(new String[columns.size()]);
		this.table = table;
	}

	private IAggregationComputer[] createComputers(List<AggregationDefinition> definitions) {
		IAggregationComputer[] comps = new IAggregationComputer[definitions.size()];

		for (int i = 0; i < definitions.size(); i++) {
			comps[i] = AggregationComputerFactory.createComputerFor(definitions.get(i));
		}

		return comps;
	}

	/**
	 * Collects problems from all computers into one list, which is empty when every column exists;
	 * aggregate does not call it.
	 */
	public List<String> validate() {
		List<String> errList = new ArrayList<String>();

		for (IAggregationComputer comp : this.computers) {
			comp.validate(this.table, errList);
		}

		return errList;
	}

	/**
	 * Calculates aggregations from the collection of table rows
	 *
	 * @param rowProvider
	 * @return
	 * @throws PersistenceLayerException
	 */
	private List<AggregationResultRow> calculate(ITableRowIterator rowProvider) throws PersistenceLayerException {

		try {
			for (final ITableRow row : rowProvider) {
				this.addRow(row);
			}
			return this.gatherAggregations();
		} catch (IteratorException e) {
			// Only the cause of the IteratorException is kept as the new exception's cause.
			throw new PersistenceLayerException("Iterator problem", e.getCause());
		} finally {
			// Runs on success and failure alike, so the iterator is closed even when a row or a
			// computer throws.
			rowProvider.close();
		}
	}

	/**
	 * Perform aggregation on provided collection of table rows
	 *
	 * @param rowProvider
	 * @return
	 * @throws PersistenceLayerException
	 */
	public List<AggregationResultRow> aggregate(ITableRowIterator rowProvider) throws PersistenceLayerException {
		return this.calculate(rowProvider);
	}

	protected String makeKey(final Object[] values) {
		FastStringBuffer key = new FastStringBuffer();

		if (this.columns != null) {
			for (int i = 0; i < columns.length; i++) {
				// Serialized group values are concatenated in column order, each prefixed by its
				// length and a null marked apart, so different groups never share a key.
				String text = PersistenceSerializeUtil.toString(values[i]);
				// Example: group values that serialize to "ab" and null give the key "2:ab-;".
				key.append(text == null ? "-;" : text.length() + ":" + text);
			}
		}

		return key.toString();
	}

	protected Object[] extractKeyValues(final ITableRow row) {

		if (columns != null) {
			Object[] values = new Object[columns.length];

			for (int i = 0; i < columns.length; i++) {
				values[i] = row.getValue(columns[i]);
			}
			return values;
		} else {
			return new Object[0];
		}
	}

	private void addRow(final ITableRow row) {

		final Object[] keyValues = extractKeyValues(row);
		String key = makeKey(keyValues);

		// Rows with equal keys share one entry, so its instances see only that group's rows.
		AggregationEntry entry = key2aggs.get(key);

		if (entry == null) {
			// A new entry gets fresh instances from every computer, so groups never share running
			// counts or extremes.
			entry = new AggregationEntry(keyValues, this.computers, this.table);
			key2aggs.put(key, entry);
		}

		entry.addRow(row);
	}

	private Map<String, Object> prepareResultMap(String[] columns, Object[] keys, IAggregationComputerInstance[] computers) {
		Map<String, Object> values = new HashMap<String, Object>();

		for (int i = 0; i < columns.length; i++) {
			values.put(columns[i], keys[i]);
		}

		// Aggregation keys are put after the group columns, so a key equal to a column name
		// replaces that group value in the map.
		for (IAggregationComputerInstance computer: computers) {
			values.put(computer.getKey(), computer.gatherAggregationValue());
		}

		return values;
	}

	private List<AggregationResultRow> gatherAggregations() {
		List<AggregationResultRow> results = new ArrayList<AggregationResultRow>();

		// Result order follows HashMap iteration, not the order the rows arrived in.
		if (key2aggs.size() > 0) {
			for (AggregationEntry entry : key2aggs.values()) {
				results.add(new AggregationResultRow(prepareResultMap(columns, entry.getKeyValues(), entry.getComputers())));
			}
		} else {
			// no rows and no grouping: still return one row of initial aggregation values
			if (this.columns == null || this.columns.length == 0) {
				// With no rows and no grouping, fresh instances give COUNT as zero and MIN or MAX
				// as null; with grouping, no rows give an empty list.
				AggregationEntry defEntry = new AggregationEntry(new Object[0], this.computers, this.table);
				results.add(new AggregationResultRow(prepareResultMap(new String[0], new Object[0], defEntry.getComputers())));
			}
		}

		return results;
	}

	/**
	 * Represents one row of aggregated values.
	 */
	private static class AggregationEntry {
		private Object[] keyValues;
		private IAggregationComputerInstance[] instances;

		/**
		 * Creates one instance per computer in the order of the computers array, so getComputers
		 * lines up with the definitions.
		 */
		private AggregationEntry(final Object[] values, final IAggregationComputer[] computers, final IPersistedTable table) {
			this.keyValues = values;
			this.instances = new IAggregationComputerInstance[computers.length];

			for (int i = 0; i < computers.length; i++) {
				this.instances[i] = computers[i].createInstance();
			}
		}

		private void addRow(final ITableRow row) {
			for (IAggregationComputerInstance c : this.instances) {
				c.addRow(row);
			}
		}

		private Object[] getKeyValues() {
			return this.keyValues;
		}

		private IAggregationComputerInstance[] getComputers() {
			return this.instances;
		}
	}
}
