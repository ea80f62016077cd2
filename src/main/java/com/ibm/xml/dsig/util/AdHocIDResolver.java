package com.ibm.xml.dsig.util;

import com.ibm.xml.dsig.IDResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves an ID to the element that is ID-typed with it, or else to the first element whose
 * Id, ID or id attribute has that value.
 */
public class AdHocIDResolver implements IDResolver {

    /**
     * @param doc the document whose IDs are looked up; resolveID searches the document it is given.
     */
    public AdHocIDResolver(Document doc) {
    }

    public Element resolveID(Document doc, String id) {
        // An attribute typed as an ID, by a DTD, a schema or setIdAttribute, is looked up first.
        Element e = doc.getElementById(id);
        // The fallback searches depth-first in document order, so the first matching element wins.
        return e != null ? e : search(doc.getDocumentElement(), id);
    }

    private static Element search(Element e, String id) {
        // The three spellings are tried on each element before any of its children.
        if (id.equals(e.getAttribute("Id")) || id.equals(e.getAttribute("ID")) || id.equals(e.getAttribute("id")))
            return e;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            Element found = search((Element) n, id);
            if (found != null) return found;
        }
        return null;
    }
}
