// Stands in for the maker's commons library, which cannot be had: the base of a log appender.
package com.garnolor.dqc.commons.logging.appenders;

/**
 * Receives log messages and writes them somewhere.
 */
public abstract class AbstractLogAppender {

    /**
     * @param trace the call stack of the logging place, may be null
     * @param t the logged throwable, may be null
     */
    public abstract void log(Level level, String[] trace, String message, Throwable t);

    /**
     * Releases what the appender holds.
     */
    public abstract void dispose();
}
