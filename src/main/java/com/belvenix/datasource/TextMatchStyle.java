package com.belvenix.datasource;

/**
 * How a simple criterion matches a text: any style not named here is an exact match.
 */
public enum TextMatchStyle {
    SUBSTRING("substring"),
    STARTS_WITH("startsWith");

    private final String value;

    /**
     * The value is the style's string form, such as "startsWith".
     */
    TextMatchStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
