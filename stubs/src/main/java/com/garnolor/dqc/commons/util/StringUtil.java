// Stands in for the maker's commons library, which cannot be had: string helpers.
package com.garnolor.dqc.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

    /**
     * Splits at every separator, keeping empty parts: "a,,b," gives "a", "", "b", "". Null gives
     * an empty array.
     */
    public static String[] split(String text, char separator) {
        if (text == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts.add(text.substring(start, i));
            start = i + 1;
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Replaces every occurrence of find, taken literally. Null text gives null; a null or empty
     * find leaves the text as it is.
     */
    public static String strReplace(String text, String find, String replacement) {
        if (text == null || find == null || find.isEmpty()) {
            return text;
        }
        return text.replace(find, replacement == null ? "" : replacement);
    }

    /**
     * Upper-cases with the root locale; null gives null.
     */
    public static String toUpperCaseSafe(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    /**
     * The trimmed text, or null when it is null or blank.
     */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Turns a wildcard pattern into a regular expression: '*' matches any run of characters, '?'
     * one character, every other character only itself. Meant for Matcher.matches(). Null gives
     * null.
     */
    public static String wildcardToRegexStrict(String wildcard) {
        if (wildcard == null) {
            return null;
        }
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < wildcard.length(); i++) {
            char c = wildcard.charAt(i);
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }
}
