package com.pelrinex.android.xml.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One attribute group of an IPP message, named after its delimiter tag
 * (e.g. "operation-attributes-tag", "printer-attributes-tag").
 */
public class Group {

    private final String name;
    private final List<Element> elements = new ArrayList<>();

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Element> getElements() {
        return elements;
    }
}
