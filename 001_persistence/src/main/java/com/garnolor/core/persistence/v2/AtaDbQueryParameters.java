package com.garnolor.core.persistence.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A group of query parameters that are combined by a single logical operator in WHERE SQL clause.
 */
public class AtaDbQueryParameters implements Iterable<AtaDbQueryParam>,AtaDbQueryParam{

	/**
	 * No query params.  Use with care if you store the result. 
	 */
	public static final AtaDbQueryParameters NO_PARAMS=new AtaDbQueryParameters();
	
	/** Parameters combined by the logical operator.  */
	private final List<AtaDbQueryParam> parameters=new ArrayList<AtaDbQueryParam>();
	
	/** to combine parameters..*/
	private final AtaDbLogicalOperator operator;
	
	/**
	 * Creates instance.
	 * Combines parameters with AND.
	 */
	public AtaDbQueryParameters(){
		this(AtaDbLogicalOperator.AND);
	}

	/**
	 * Creates instance.
	 * Combines parameters with the given operator.
	 * 
	 * @param operator operator that should combine parameters.
	 */
	public AtaDbQueryParameters(AtaDbLogicalOperator operator){
		this.operator=operator;
	}
	
	/**
	 * Create parameters out of a map
	 * @param params
	 */
	public AtaDbQueryParameters(Map<String, Object> params){
		// Parameters follow the map's iteration order, all use EQ, and all are combined with AND.
		this();
		for(Map.Entry<String, Object> entry:params.entrySet()){
			this.addParameter(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Instantiates a new AtaDbQueryParameters with one parameter
	 *
	 * @param name the name
	 * @param value the value
	 */
	public AtaDbQueryParameters(String name, Object value){
		this();
		this.addParameter(name, value);
	}
	
	/**
	 * Instantiates a new ata db query parameters.
	 *
	 * @param name the name
	 * @param operator the operator
	 * @param value the value
	 */
	public AtaDbQueryParameters(String name, AtaDbRelationalOperator operator, Object value){
		this();
		this.addParameter(name, operator, value);
	}
	
	/**
	 * Adds the parameter with EQ operator.
	 *
	 * @param name the name
	 * @param value the value
	 * @return the ata db query parameters
	 */
	public AtaDbQueryParameters addParameter(String name, Object value){
		// Mutates this instance. Adding to the shared NO_PARAMS would change it for every user.
		parameters.add(new AtaDbQuerySingleParam(name, value));
		return this;
	}
	
	/**
	 * Adds the parameter.
	 *
	 * @param name the name
	 * @param operator the operator
	 * @param value the value
	 * @return the ata db query parameters
	 */
	public AtaDbQueryParameters addParameter(String name, AtaDbRelationalOperator operator, Object value){
		parameters.add(new AtaDbQuerySingleParam(name, operator, value));
		return this;
	}

    /**
     * Adds the group as one nested parameter, so an OR group inside an AND group combines as a AND
     * (b OR c). The group is held by reference, so later additions to it still apply.
     */
    public AtaDbQueryParameters addParameters(AtaDbQueryParameters params){
        parameters.add(params);
        return this;
    }

	/**
	 * Gets the parameter at index of i.
	 *
	 * @param i the index
	 * @return the query parameter
	 */
	public AtaDbQueryParam get(int i){
		// Throws IndexOutOfBoundsException when i is outside 0..count()-1.
		return parameters.get(i);
	}
	
	/**
	 * Gets the operator.
	 *
	 * @return the operator
	 */
	public AtaDbLogicalOperator getOperator() {
		return operator;
	}

	/**
	 * Number of parameters in this instance.
	 *
	 * @return number of parameters
	 */
	public int count(){
		return parameters.size();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<AtaDbQueryParam> iterator() {
		return parameters.iterator();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		// Joins with the operator text, e.g. two parameters give "DqdDbQueryParameters [p1 AND
		// p2]".
		return parameters.stream().map(Object::toString)
				.collect(Collectors.joining(" " + operator.getOperatorText() + " ", "DqdDbQueryParameters [", "]"));
	}
	
	@Override
	public <E, F, T extends Exception> E accept(AtaDbQueryParamVisitor<E, F, T> visitor, F argument) throws T {
		return visitor.visitParameters(this, argument);
	}

	@Override
	public boolean isEmpty() {
		// allMatch is true on an empty list, so a group with no parameters, or only empty nested
		// groups, counts as empty.
		return parameters.stream().allMatch(AtaDbQueryParam::isEmpty);
	}
}
