package com.garnolor.core.persistence.v2;

/**
 * Base of hierarchy of query parameter types.
 */
public interface AtaDbQueryParam {

	/**
	 * E is the result, F an extra argument passed through unchanged, and T the exception a visitor
	 * may throw. Groups and single parameters each dispatch to their own method.
	 */
	interface AtaDbQueryParamVisitor<E, F, T extends Exception>{

		E visitParameters(AtaDbQueryParameters params, F argument) throws T;

		E visitSingleParam(AtaDbQuerySingleParam param, F argument) throws T;
	}
	
	/**
	 * Accepts a visitor.
	 *
	 * @param visitor the visitor
	 * @param argument the argument
	 * @return the e
	 * @throws T the t
	 */
	<E, F, T extends Exception> E accept(AtaDbQueryParamVisitor<E, F, T> visitor, F argument) throws T;
	
	/**
	 * Specifies if the parameter holds useful information about
	 * value with which query should be constrained.
	 *
	 * @return true, returned parameter is considered to carry no information;
	 * false, otherwise.
	 */
	boolean isEmpty();
}
