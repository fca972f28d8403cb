// Stands in for the maker's commons library, which cannot be had: a logger writing to standard output.
package com.garnolor.dqc.commons.logging.loggers;

/**
 * Prints each message as a line on System.out.
 */
public class StdOutLogger implements ILogger {

    @Override
    public void info(String message) {
        System.out.println(message);
    }
}
