package com.garnolor.core.persistence.v2;

/**
 * Logical operator used to combine parameters
 */
public enum AtaDbLogicalOperator {
	
  	AND("AND"),

  	OR("OR");
	  
	/** Operator as a string  */
	private final String operatorText;

	private AtaDbLogicalOperator(String operatorText) {
		this.operatorText = operatorText;
	}

	/**
	 * SQL keyword placed between the parameters of a group, e.g. in toString.
	 */
	public String getOperatorText() {
		return operatorText;
	}

}
