package com.garnolor.core.persistence;

import com.garnolor.dqc.commons.util.StringUtil;

/**
 * Runtime parameters for the persistence layer, read from system properties.
 *
 */
public class PersistenceRuntimeParameters {

	/**
	 * System property prefix for persistence runtime parameters
	 */
	private static final String PERSISTENCE_PREFIX = "persistence.";

	/**
	 * Switch if strings must be truncated early
	 */
	public static final String TRUNCATE_STRINGS = PERSISTENCE_PREFIX + "truncateStrings";

	/**
	 * Switch if SQL is displayed in the log
	 */
	private static final String VERBOSE_SWITCH = PERSISTENCE_PREFIX + "displaySqlCommands";

	/**
	 * Read through safeParseInteger, so invalid or too-small values fall back to the caller's
	 * default.
	 */
	private static final String PROP_MULTIPLIER = PERSISTENCE_PREFIX + "idMultiplication";

	private static final String PROP_MAX_CACHE_SIZE_TO_LOOKUP = PERSISTENCE_PREFIX + "maxCacheSize";


	/*-----------------------------------------------------------------------------------------------------------------*/

	/**
	 * Is string truncation turned on?
	 */
	public static boolean isTruncateStrings() {
		// The system property is read on every call, so changes to it take effect without a
		// restart.
		return resolveTruncateStrings();
	}

	/**
	 * Is SQL displayed?
	 */
	public static boolean isDisplaySqlCommands() {
		return resolveDisplaySqlCommands();
	}

	/**
	 * ID multiplier parameter
	 */
	public static int getIdMultiplication(int minValue, int defaultValue) {
		// Both bounds come from the caller, so each call site picks its own minimum and default.
		return resolveIdMultiplication(minValue, defaultValue);
	}

	/**
	 * Retrieves maximal in list cache size
	 */
	public static int getMaxCacheSizeToLookup(int minValue, int defaultValue) {
		return resolveMaxCacheSizeToLookup(minValue, defaultValue);
	}

	/*-----------------------------------------------------------------------------------------------------------------*/


	/**
	 * If parameter is just defined, it means true, even without value
	 * @param param
	 * @return
	 */
	private static boolean resolveBooleanNonValueTrue(String param) {
		// Unset property gives null: "".equals(null) is false and Boolean.valueOf(null) is false,
		// so the result is false.
		String value = System.getProperty(param);

		// Only an empty value or "true" in any case gives true. For example
		// "-Dpersistence.truncateStrings" gives true, while "yes" or "1" give false.
		if (!"".equals(value) && !Boolean.valueOf(value)) {
			return false;
		}

		return true;
	}

	/*-----------------------------------------------------------------------------------------------------------------*/

	private static boolean resolveTruncateStrings() {
		return resolveBooleanNonValueTrue(TRUNCATE_STRINGS);
	}

	private static boolean resolveDisplaySqlCommands() {
		return resolveBooleanNonValueTrue(VERBOSE_SWITCH);
	}

	/*-----------------------------------------------------------------------------------------------------------------*/

	private static int safeParseInteger(String propName, int minValue, int defaultValue) {
		// Surrounding whitespace is trimmed, and a blank value is treated as unset.
		String sVal = StringUtil.trimToNull(System.getProperty(propName));

		if (sVal != null) {

			try {
				int parsed = Integer.parseInt(sVal);
				// Out-of-range values do not fail. For example, with minValue 1 and default 10,
				// "0" gives 10 and " 25 " gives 25.
				if (parsed < minValue) {
					return defaultValue;
				} else {
					return parsed;
				}
			} catch (NumberFormatException e) {
				return defaultValue;
			}

		} else {
			return defaultValue;
		}
	}

	private static int resolveIdMultiplication(int minValue, int defaultValue) {
		return safeParseInteger(PROP_MULTIPLIER, minValue, defaultValue);
	}

	private static int resolveMaxCacheSizeToLookup(int minValue, int defaultValue) {
		return safeParseInteger(PROP_MAX_CACHE_SIZE_TO_LOOKUP, minValue, defaultValue);
	}

}
