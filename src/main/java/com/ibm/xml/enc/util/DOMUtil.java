package com.ibm.xml.enc.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Node-set helpers of the canonicalizer.
 */
public class DOMUtil {

    /** Whether n is one of list.item(from) .. list.item(to-1). */
    public static boolean contains(NodeList list, int from, int to, Node n) {
        // from is inclusive and to exclusive; nodes are compared by identity, not equality.
        for (int i = from; i < to; i++)
            if (list.item(i) == n) return true;
        return false;
    }

    /** Whether n lies strictly below ancestor; an attribute lies below its owner element. */
    public static boolean isDescendantNode(Node n, Node ancestor) {
        // An attribute has no parent node, so its owner element takes that place.
        Node p = n.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) n).getOwnerElement() : n.getParentNode();
        // Starting from the parent means a node is never its own descendant.
        for (; p != null; p = p.getParentNode())
            if (p == ancestor) return true;
        return false;
    }
}
