// Stands in for the maker's commons library, which cannot be had: a logger.
package com.garnolor.dqc.commons.logging.loggers;

/**
 * Receives informational messages, e.g. the changes Connector makes to a table.
 */
public interface ILogger {

    void info(String message);
}
