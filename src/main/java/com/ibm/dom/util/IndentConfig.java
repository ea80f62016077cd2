package com.ibm.dom.util;

/**
 * Whether generated DOM trees get line breaks and indentation, and how many spaces make one
 * level.
 */
public class IndentConfig {
    /**
     * When false, addIndentBefore inserts nothing.
     */
    private boolean indent;
    /**
     * Spaces per level; getSpaces multiplies it by the depth.
     */
    private int unit;

    public IndentConfig(boolean indent, int unit) {
        this.indent = indent;
        this.unit = unit;
    }

    public boolean doIndentation() {
        return indent;
    }

    public int getUnit() {
        return unit;
    }
}
