/*
 * Stand-in for AttDef of an outside XML parser library (com.ibm.xml.parser), written for this
 * project: one attribute declaration of a DTD.
 */
package com.ibm.xml.parser;

public class AttDef {
    private String defaultValue;

    AttDef(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The declared default or #FIXED value, or null. */
    public String getDefaultStringValue() {
        return defaultValue;
    }
}
