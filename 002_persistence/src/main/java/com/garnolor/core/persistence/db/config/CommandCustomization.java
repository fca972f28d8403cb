/*
 * Mutable bean with three independent string properties, each stored and returned exactly as given
 * with no validation or defaults, so any property that was never set stays null.
 */
package com.garnolor.core.persistence.db.config;

public class CommandCustomization {

    private String contains;
    private String part;
    private String replacement;

    public String getContains() {
        return contains;
    }

    public void setContains(String contains) {
        this.contains = contains;
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }
}
