/*
 * Holds a name and a mutable list of values; getAttributes returns that list itself, so callers
 * add values by changing it.
 */
package com.pelrinex.android.xml.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One IPP attribute with all its values.
 */
public class Element {

    private final String name;
    private final List<Attribute> attributes = new ArrayList<>();

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }
}
