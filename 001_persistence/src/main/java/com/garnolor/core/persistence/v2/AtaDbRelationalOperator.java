package com.garnolor.core.persistence.v2;

/**
 * Relational operator comparing a column with a parameter value
 */
public enum AtaDbRelationalOperator {

	EQ("="),

	NE("<>"),

	LIKE("LIKE"),

	IN("IN"),

	/**
	 * Compares the lower-cased column with the value.
	 */
	LOWER_EQ("=");

	/** Operator as a string  */
	private final String operatorText;

	private AtaDbRelationalOperator(String operatorText) {
		this.operatorText = operatorText;
	}

	/**
	 * SQL text placed between the column and its placeholder.
	 */
	public String getOperatorText() {
		return operatorText;
	}

}
