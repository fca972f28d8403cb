/*
 * Lists the logical column types the persistence layer supports. Each constant pairs the Java
 * class its values take with a singleton JDBC read/write strategy, supplied by overriding
 * getAccessStrategy. AggregationComputerFactory checks the type class when it converts an
 * aggregation result to the result type of its definition.
 */
package com.garnolor.core.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcBlobStrategy;
import com.garnolor.core.sql.jdbc.JdbcBooleanStrategy;
import com.garnolor.core.sql.jdbc.JdbcClobStrategy;
import com.garnolor.core.sql.jdbc.JdbcDatetimeStrategy;
import com.garnolor.core.sql.jdbc.JdbcFloatStrategy;
import com.garnolor.core.sql.jdbc.JdbcIntegerStrategy;
import com.garnolor.core.sql.jdbc.JdbcLongIntegerStrategy;
import com.garnolor.core.sql.jdbc.JdbcLongStrategy;
import com.garnolor.core.sql.jdbc.JdbcStringStrategy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Enum specifying logical types of the columns, which are supported by persistence layer
 */
public enum PersistenceColumnType {
	STRING(String.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return JdbcStringStrategy.INSTANCE;
		}
	},

	INTEGER(Integer.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return JdbcIntegerStrategy.INSTANCE;
		}
	},

	LONG_INTEGER(Long.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return JdbcLongIntegerStrategy.INSTANCE;
		}
	},

	DATETIME(Date.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return JdbcDatetimeStrategy.INSTANCE;
		}
	},

	BOOLEAN(Boolean.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return JdbcBooleanStrategy.INSTANCE;
		}
	},

	/**
	 * Values are BigInteger, but access goes through JdbcLongStrategy, while LONG_INTEGER uses
	 * JdbcLongIntegerStrategy.
	 */
	BIG_INTEGER(BigInteger.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return JdbcLongStrategy.INSTANCE;
		}
	},

	FLOAT(BigDecimal.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return JdbcFloatStrategy.INSTANCE;
		}
	},

	/**
	 * Shares String.class with STRING, so a conversion based on the class cannot tell the two
	 * apart; only the access strategy differs.
	 */
	CLOB(String.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return JdbcClobStrategy.INSTANCE;
		}
	},

	BLOB(byte[].class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return JdbcBlobStrategy.INSTANCE;
		}
	};

	private final Class<?> typeClass;

	private PersistenceColumnType(Class<?> clazz) {
		typeClass = clazz;
	}

	public Class<?> getTypeClass() {
		return typeClass;
	}

	/**
	 * Abstract, so every constant must supply its own body; a new constant without one does not
	 * compile.
	 */
	public abstract IJdbcIOStrategy getAccessStrategy();
}
