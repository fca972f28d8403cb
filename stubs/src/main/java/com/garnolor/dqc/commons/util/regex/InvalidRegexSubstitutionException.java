// Stands in for the maker's commons library, which cannot be had: a bad regex substitution.
package com.garnolor.dqc.commons.util.regex;

/**
 * A replacement that does not fit its pattern.
 */
public class InvalidRegexSubstitutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidRegexSubstitutionException(String message) {
        super(message);
    }
}
