// Stands in for the maker's commons library, which cannot be had: an unsynchronized string buffer.
package com.garnolor.dqc.commons.util;

/**
 * A string buffer over StringBuilder whose append returns this for chaining.
 */
public class FastStringBuffer {

    private final StringBuilder sb = new StringBuilder();

    /**
     * Appends the text; null appends "null", as StringBuilder does.
     */
    public FastStringBuffer append(String s) {
        sb.append(s);
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
