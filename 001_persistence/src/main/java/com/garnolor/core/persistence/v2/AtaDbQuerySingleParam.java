package com.garnolor.core.persistence.v2;

/**
 * One condition: a column compared with a value by a relational operator.
 */
public class AtaDbQuerySingleParam implements AtaDbQueryParam {

	private final String name;

	private final AtaDbRelationalOperator operator;

	private final Object value;

	/**
	 * Compares with EQ.
	 */
	public AtaDbQuerySingleParam(String name, Object value) {
		this(name, AtaDbRelationalOperator.EQ, value);
	}

	public AtaDbQuerySingleParam(String name, AtaDbRelationalOperator operator, Object value) {
		this.name = name;
		this.operator = operator;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public AtaDbRelationalOperator getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public <E, F, T extends Exception> E accept(AtaDbQueryParamVisitor<E, F, T> visitor, F argument) throws T {
		return visitor.visitSingleParam(this, argument);
	}

	/**
	 * A null value still constrains the query (IS NULL / IS NOT NULL), so a single parameter is
	 * never empty.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public String toString() {
		return name + " " + operator.getOperatorText() + " " + value;
	}
}
