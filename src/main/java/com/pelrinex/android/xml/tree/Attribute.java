package com.pelrinex.android.xml.tree;

/**
 * One value of an IPP attribute: the value as text, and the name of its syntax (e.g.
 * "mimeMediaType", "keyword", "enum").
 */
public class Attribute {

    private final String value;
    private final String syntax;

    public Attribute(String value, String syntax) {
        this.value = value;
        this.syntax = syntax;
    }

    public String getValue() {
        return value;
    }

    public String getSyntax() {
        return syntax;
    }
}
