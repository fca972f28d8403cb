package com.garnolor.core.persistence.command.customizer;

import com.garnolor.core.persistence.db.config.CommandCustomization;
import com.garnolor.dqc.commons.util.regex.InvalidRegexSubstitutionException;
import com.garnolor.dqc.commons.util.regex.RegexSubstitution;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Command customizer. It can be configured to transform
 * some SQL commands for workaround some JDBC driver bugs,
 * or for remapping commands (eg. type names when appropriate).
 */
public class SqlCommandCustomizer {
    /**
     * Stays null when no customizations were given; customize then returns its input unchanged.
     */
    private final CustomizerRule[] rules;

    /**
     * Creates the customizer with given customizations
     * @param customizations
     */
    public SqlCommandCustomizer(CommandCustomization[] customizations) {
        this.rules = initialize(customizations);
    }

    /**
     * Initialize the customizer.
     * @param customizations
     * @return
     */
    private CustomizerRule[] initialize(CommandCustomization[] customizations) {
        if (customizations == null || customizations.length == 0) {
            return null;
        }

        List<CustomizerRule> rules = new LinkedList<SqlCommandCustomizer.CustomizerRule>();
        for(CommandCustomization cfg : customizations) {
            rules.add(new CustomizerRule(cfg));
        }
        return rules.toArray(new CustomizerRule[rules.size()]);
    }

    /**
     * Performs the command customization.
     * @param s
     * @return
     */
    public String customize(String s) {
        if (rules == null) {
            return s;
        }
        // Rules run in configuration order, each on the output of the previous one, so a later
        // rule sees text that earlier rules have already rewritten.
        for(CustomizerRule rule : rules) {
            s = rule.customize(s);
        }
        return s;
    }

    /**
     * Single rule for command transformation.
     */
    private static class CustomizerRule {

        private final Pattern contains;
        private final RegexSubstitution substitution;

        /**
         * Creates the rule from given commande customization (configuration) description.
         * @param config
         */
        public CustomizerRule(CommandCustomization config) {
            // Both patterns match case-insensitively, including non-ASCII letters.
            this.contains = Pattern.compile(config.getContains(), Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
            Pattern part = Pattern.compile(config.getPart(), Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);

            try {
                substitution = new RegexSubstitution(part, config.getReplacement());
            } catch (InvalidRegexSubstitutionException e) {
                throw new IllegalArgumentException("Invalid replacement value: " + e.getMessage());
            }
        }

        /**
         * Performs the customization of the command.
         * @param command
         * @return
         */
        public String customize(String command) {
            Matcher m = contains.matcher(command);
            // The contains pattern only decides whether the rule applies. When it does, every
            // match of the part pattern anywhere in the command is replaced, not just the text the
            // contains pattern matched.
            if (!m.find()) {
                return command;
            }

            return substitution.substituteAll(command);
        }
    }

}
