package com.pelrinex.android.xml.tree;

/**
 * One value of an IPP attribute: the title is the value as text, the value is the name of its
 * syntax (e.g. "mimeMediaType", "keyword", "enum").
 */
public class Attribute {

    private final String title;
    private final String value;

    public Attribute(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
