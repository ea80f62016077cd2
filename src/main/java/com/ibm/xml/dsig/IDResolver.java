package com.ibm.xml.dsig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finds the element that a same-document reference "#id" names.
 */
public interface IDResolver {

    /**
     * @return the element with the ID in the document, or null.
     */
    public Element resolveID(Document doc, String id);
}
