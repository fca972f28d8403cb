// Stands in for the maker's commons library, which cannot be had: exception helpers.
package com.garnolor.dqc.commons.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionUtil {

    /**
     * The stack trace as printStackTrace writes it, causes included; null for null.
     */
    public static String collectStackTrace(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
