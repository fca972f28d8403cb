// Stands in for the maker's commons library, which cannot be had: the severity of a log message.
package com.garnolor.dqc.commons.logging.appenders;

import java.util.Arrays;

/**
 * Log levels in increasing severity. toString() is the name, which is what appenders store.
 */
public enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL;

    /**
     * The given level and every more severe one, in increasing severity.
     */
    public static Level[] getLevelsGreaterThan(Level level) {
        Level[] all = values();
        return Arrays.copyOfRange(all, level.ordinal(), all.length);
    }
}
