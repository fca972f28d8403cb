/*
 * Turns an AggregationDefinition into a computer that checks the definition's column against a
 * table and creates fresh stateful instances. Each instance takes rows in through addRow and keeps
 * a running count or extreme value. On gatherAggregationValue it converts that value through
 * convertValue to the class of the definition's result type. COUNT, MIN and MAX are the only
 * methods handled, and reset clears the running state so an instance can be reused.
 */
package com.garnolor.core.persistence.aggregator;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;

/**
 * Aggregation computer factory.
 * Includes aggregators definitions
 *
 */
public class AggregationComputerFactory {

	/**
	 * Column name that, after trimming, makes COUNT count every row and skip column validation, so
	 * " * " works too.
	 */
	private static final String COUNT_ALL_SIGN = "*";

	/**
	 * Builds a new computer on each call. A method outside the three cases throws
	 * IllegalArgumentException, and a null method throws NullPointerException from the enum
	 * switch.
	 */
	public static IAggregationComputer createComputerFor(final AggregationDefinition definition) {
		IAggregationComputer computer = null;

		// switch via enums - bad for extendability
		switch (definition.getMethod()) {
			case COUNT:
				computer = new CountAggregationComputer(definition);
				break;
			case MAX:
				computer = new MaxAggregationComputer(definition);
				break;
			case MIN:
				computer = new MinAggregationComputer(definition);
				break;
			default:
				throw new IllegalArgumentException("Unsupported aggregation method: " + definition.getMethod());
		}

		return computer;
	}


	/**
	 * Simple converter
	 */
	private static Object convertValue(Object input, final AggregationDefinition definition) {

		// Null passes through, so MIN or MAX that stored nothing yields null.
		if (input == null) {
			return null;
		}

		final Class<?> clazz = definition.getResultType().getTypeClass();

		// A value already of the target class or a subclass is returned unchanged, e.g. a Long
		// count with a LONG_INTEGER result type.
		if (clazz.isAssignableFrom(input.getClass())) {
			return input;
		}

		// Other values are converted through their text: a Long count of 42 becomes "42" for
		// STRING and Integer 42 for INTEGER. The numeric parses throw NumberFormatException on
		// text they cannot read.
		if (String.class.equals(clazz)) {
			return input.toString();
		} else if (Integer.class.equals(clazz)) {
			return Integer.parseInt(input.toString());
		} else if (Long.class.equals(clazz)) {
			return Long.parseLong(input.toString());
		} else if (BigInteger.class.equals(clazz)) {
			return new BigInteger(input.toString());
		} else if (BigDecimal.class.equals(clazz)) {
			return new BigDecimal(input.toString());
		} else if (Boolean.class.equals(clazz)) {
			return Boolean.parseBoolean(input.toString());
		}

		// Reached for target classes with no text conversion here, such as Date for DATETIME or
		// byte[] for BLOB.
		throw new IllegalArgumentException("Unconvertible values, cannot convert from " + input.getClass().getName() + " to " + clazz.getName());
	}

	/*-----------------------------------------------------------------------------------------------------------------*/
	/* Implementation of default aggregators                                                                           */
	/*-----------------------------------------------------------------------------------------------------------------*/

	private static abstract class AggregationComputerBase implements IAggregationComputer {
		protected final AggregationDefinition definition;

		public AggregationComputerBase(AggregationDefinition definition) {
			this.definition = definition;
		}

		protected AggregationDefinition getDefinition() {
			return this.definition;
		}

		/**
		 * Reports a missing column by appending to messages rather than throwing, so one pass over
		 * all computers collects every problem.
		 */
		@Override
		public void validate(final IPersistedTable table, final List<String> messages) {
			final String column = this.definition.getColumn();

			if (table.getColumnByName(column) == null) {
				messages.add(this.definition.getMethod() + ": column '" + column + "' not found");
			}
		}
	}

	private static class CountAggregationComputer extends AggregationComputerBase {

		public CountAggregationComputer(AggregationDefinition definition) {
			super(definition);
		}

		public IAggregationComputerInstance createInstance() {
			return new CountAggregationInstance(getDefinition());
		}

		@Override
		public void validate(final IPersistedTable table, final List<String> messages) {
			String colName = StringUtil.trimToNull(this.definition.getColumn());

			if (COUNT_ALL_SIGN.equals(colName)) {
				// no validation is needed
				return;
			}

			super.validate(table, messages);
		}
	}

	private static class MinAggregationComputer extends AggregationComputerBase {

		public MinAggregationComputer(AggregationDefinition definition) {
			super(definition);
		}

		public IAggregationComputerInstance createInstance() {
			return new MinAggregationInstance(definition);
		}
	}

	private static class MaxAggregationComputer extends AggregationComputerBase {
		public MaxAggregationComputer(AggregationDefinition definition) {
			super(definition);
		}

		public IAggregationComputerInstance createInstance() {
			return new MaxAggregationInstance(definition);
		}
	}

	/**
	 * Shared state for MIN and MAX. CountAggregationInstance keeps its own counter and overrides
	 * gathering and reset instead of using value.
	 */
	private static abstract class AggregationInstanceBase implements IAggregationComputerInstance {
		/**
		 * Reference to definition object, which is used to identify aggregator
		 */
		protected AggregationDefinition definition;

		/**
		 * Gathered value
		 */
		protected Object value = null;

		/**
		 * Referncde to comparer class, which is used for comparison of values
		 */
		protected java.util.Comparator<Object> comparer = new ComparableComparator();

		public AggregationInstanceBase(AggregationDefinition definition) {
			this.definition = definition;
		}

		/**
		 * Convenience method.
		 * @param newValue
		 */
		protected void setNonNullValue(Object newValue) {
			// A null never replaces the stored value, so null cells are ignored.
			if (newValue != null) {
				this.value = newValue;
			}
		}

		@Override
		public Object gatherAggregationValue() {
			return AggregationComputerFactory.convertValue(this.value, this.definition);
		}

		@Override
		public String getKey() {
			return definition.getKey();
		}

		@Override
		public void reset() {
			this.value = null;
		}
	}

	private static class CountAggregationInstance extends AggregationInstanceBase {

		/**
		 * countColumn stays null for the all-rows sign; otherwise it holds the untrimmed column
		 * name that addRow reads.
		 */
		private long counter = 0;
		private String countColumn = null;

		public CountAggregationInstance(final AggregationDefinition definition) {
			super(definition);

			final String trimmedColumn = StringUtil.trimToNull(definition.getColumn());

			if (!COUNT_ALL_SIGN.equals(trimmedColumn)) {
				this.countColumn = definition.getColumn();
			}
		}

		@Override
		public void addRow(final ITableRow data) {

			// Example: rows with 5, null and 7 in the count column give 2, while the "*" form
			// gives 3.
			if (this.countColumn == null) {
				this.counter++;
			} else {
				Object countData = data.getValue(this.countColumn);

				if (countData != null) {
					this.counter++;
				}

			}
		}

		/**
		 * Converts the counter boxed as a Long, so a FLOAT result type yields a BigDecimal via its
		 * text. An INTEGER result type throws NumberFormatException once the count exceeds the int
		 * range.
		 */
		public Object gatherAggregationValue() {
			return AggregationComputerFactory.convertValue(this.counter, this.definition);
		}

		public void reset() {
			this.counter = 0;
		}
	}

	private static class MinAggregationInstance extends AggregationInstanceBase {

		public MinAggregationInstance(AggregationDefinition definition) {
			super(definition);
		}

		public void addRow(final ITableRow data) {
			Object val = data.getValue(this.definition.getColumn());

			// The comparison runs before the null check, so on the first row the comparer sees a
			// null current value. A null val is never stored.
			if (this.comparer.compare(val, value) < 0 || this.value == null) {
				if (val != null) {
					this.value = val;
				}
			}
		}

	}

	private static class MaxAggregationInstance extends AggregationInstanceBase {

		public MaxAggregationInstance(AggregationDefinition definition) {
			super(definition);
		}

		public void addRow(final ITableRow data) {
			Object val =data.getValue(this.definition.getColumn());

			// Same as the minimum case with the comparison reversed; setNonNullValue keeps null
			// cells from replacing the maximum.
			if (this.comparer.compare(val, value) > 0 || this.value == null) {
				this.setNonNullValue(val);
			}
		}

	}

}
