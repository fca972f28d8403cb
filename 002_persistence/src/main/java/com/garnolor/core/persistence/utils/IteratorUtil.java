package com.garnolor.core.persistence.utils;

import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;

/**
 * Class to help manage iterators.
 */

public class IteratorUtil {

	/** 
	 * Closes iterator in safe manner. PersistenceLayerException is ignored during closing.
	 * @param iterator iterator to be closed.
	 */
	public static void safeClose(ITableRowIterator iterator) {
		// Null is accepted so callers can close in finally blocks without a check.
		if(iterator == null) return;
		
		// Only PersistenceLayerException is swallowed; runtime exceptions from close still
		// propagate.
		try {			
			iterator.close();
		} catch(PersistenceLayerException e) {
			// ignored
		}
	}
		
}
