/*
 * Stand-in for InsertableElement of an outside XML parser library (com.ibm.xml.parser),
 * written for this project: a name that a content model may take, and whether it may be
 * appended now.
 */
package com.ibm.xml.parser;

public class InsertableElement {
    public String name;
    public boolean status;

    public InsertableElement(String name) {
        this.name = name;
    }
}
