/*
 * Prints timestamped persistence debug messages to standard output behind one flag; the format
 * overload builds its text with Formatter, then delegates.
 */
package com.garnolor.core.persistence.utils;

import com.garnolor.dqc.commons.util.DateUtil;

import java.util.Date;
import java.util.Formatter;

/**
 * Class to help debugging persistence
 */
public class PersistenceDebug {
    
    /**
     * Read once at class load, so later property changes are ignored.
     */
    private static final boolean DO_DEBUG = "true".equals(System.getProperty("persistence.debug"));
    
    public static void debug(String msg) {
        if(!DO_DEBUG) return;
        System.out.println(DateUtil.formatUsDate(new Date()) + " [persistence]: " + msg);
    }
    
    public static void debug(String fmt, Object ... params) {
        if(!DO_DEBUG) return;
        debug(new Formatter().format(fmt, params).out().toString());
    }
    
    
}
