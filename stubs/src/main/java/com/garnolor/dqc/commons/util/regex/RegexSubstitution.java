// Stands in for the maker's commons library, which cannot be had: a checked regex replacement.
package com.garnolor.dqc.commons.util.regex;

import java.util.regex.Pattern;

/**
 * Replaces every match of a pattern. The replacement follows Matcher.replaceAll: $n stands for
 * group n, and a backslash makes the next character literal (\$ for a dollar). It is checked at
 * construction: a group the pattern lacks, a '$' not followed by a group number or a trailing
 * backslash is an InvalidRegexSubstitutionException.
 */
public class RegexSubstitution {

    private final Pattern part;
    private final String replacement;

    public RegexSubstitution(Pattern part, String replacement) throws InvalidRegexSubstitutionException {
        this.part = part;
        this.replacement = replacement == null ? "" : replacement;
        check(part.matcher("").groupCount());
    }

    /**
     * The text with every match of the pattern replaced.
     */
    public String substituteAll(String text) {
        return part.matcher(text).replaceAll(replacement);
    }

    /**
     * Reads group numbers the way Matcher does: the first digit, then more digits while the
     * number stays a group of the pattern.
     */
    private void check(int groupCount) throws InvalidRegexSubstitutionException {
        String r = replacement;
        for (int i = 0; i < r.length(); i++) {
            char c = r.charAt(i);
            if (c == '\\') {
                if (++i == r.length()) {
                    throw new InvalidRegexSubstitutionException("Replacement '" + r + "' ends with a backslash");
                }
            } else if (c == '$') {
                if (i + 1 == r.length() || !isDigit(r.charAt(i + 1))) {
                    throw new InvalidRegexSubstitutionException("'$' must be followed by a group number in '" + r + "' (write \\$ for a dollar)");
                }
                int group = r.charAt(++i) - '0';
                if (group > groupCount) {
                    throw new InvalidRegexSubstitutionException("Replacement '" + r + "' refers to group " + group
                            + ", but pattern '" + part.pattern() + "' has " + groupCount + " group(s)");
                }
                while (i + 1 < r.length() && isDigit(r.charAt(i + 1)) && group * 10 + (r.charAt(i + 1) - '0') <= groupCount) {
                    group = group * 10 + (r.charAt(++i) - '0');
                }
            }
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
