/*
 * Immutable value for one record read back from a database log table: an id, the origin that wrote
 * it, its timestamp, the level name, the message and an optional stack trace. The constructor sets
 * every field and the getters return them as stored.
 */
package com.garnolor.core.persistence.logging;

import java.util.Date;

/**
 * One row of the database log.
 *
 */
public class DbLogBean {

    private final Long id;
    private final String origin;
    private final Date time;
    private final String level;
    private final String message;
    /**
     * Null when the entry was logged without a throwable, as the appender test expects for its
     * INFO entry.
     */
    private final String stacktrace;

    public DbLogBean(Long id, String origin, Date time, String level, String message, String stacktrace) {
        this.id = id;
        this.origin = origin;
        this.time = time;
        this.level = level;
        this.message = message;
        this.stacktrace = stacktrace;
    }

    public Long getId() {
        return id;
    }

    public String getOrigin() {
        return origin;
    }

    public Date getTime() {
        return time;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getStacktrace() {
        return stacktrace;
    }
}
