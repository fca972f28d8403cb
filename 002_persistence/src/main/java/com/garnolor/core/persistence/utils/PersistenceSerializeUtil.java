/*
 * Converts persisted values to strings and back: dates are written in the US date format and other
 * values with their own toString, and fromString rebuilds a value of the Java class chosen by the
 * column type.
 */
package com.garnolor.core.persistence.utils;

import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.dqc.commons.util.DateUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Holds utilities for converting data to a string and back.
 * 
 */
public class PersistenceSerializeUtil {
	
	public static String toString(Object value) {
		if(value == null) return null;
		if(value instanceof Date) return DateUtil.formatUsDate((Date) value);
		return value.toString();
	}
	
	public static Object fromString(String value, PersistenceColumnType type) {
		if(value == null) return null;
		// Unparseable numbers throw NumberFormatException; FLOAT yields a BigDecimal, so "1.50"
		// keeps scale 2.
		switch(type) {
		case BOOLEAN:
			return Boolean.valueOf(value);
		case STRING:
			return value;
		case INTEGER:
			return new Integer(value);
		case LONG_INTEGER:
			return Long.valueOf(value);
		case BIG_INTEGER:
			return new BigInteger(value);
		case DATETIME:
			return DateUtil.parseUsDate(value);
		case CLOB:
		    return value;
		case FLOAT:
			return new BigDecimal(value);
		default:
			throw new IllegalStateException("Unknown column type = " + type);
		}
	}

}
