package com.garnolor.core.persistence;

/**
 * Dictionary interface for persistence layers
 */
public interface IPersistentDictionary {

	/**
	 * Returns ID for name. If its for a first time requested, value will be added. So next same call will return the same ID value.
	 * @param name
	 * @return
	 */
	public long getValueFor(String name);
	
	/**
	 * Return the name 
	 * @param id
	 * @return
	 */
	public String getNameFor(Long id);
	
}
