package com.ibm.xml.dsig.transform;

import com.ibm.dom.util.DOMUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XPath filtering transform of XML Signature: keeps the nodes of the input for which the
 * expression is true, and gives their canonical form.
 */
public class XPathFilter {

    /**
     * @param input the root of the input node-set
     * @param excluded a subtree left out of the input, or null
     * @param xpath the XPath element of the Transform; its text is the expression and it
     *        binds the prefixes the expression uses
     */
    public static byte[] filter(Node input, Node excluded, final Element xpath, boolean withComments)
        throws XPathExpressionException {
        javax.xml.xpath.XPath xp = XPathFactory.newInstance().newXPath();
        // Prefixes in the expression resolve against the namespaces in scope at the XPath element.
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return DOMUtil.getNamespaceForPrefix(prefix, xpath);
            }
            public String getPrefix(String uri) {
                // The reverse lookups, from a URI to a prefix, are never answered.
                return null;
            }
            public Iterator getPrefixes(String uri) {
                return Collections.emptyIterator();
            }
        });
        // Compiled once, then evaluated against every node of the input.
        XPathExpression expr = xp.compile(DOMUtil.getStringValue(xpath));
        Vector kept = new Vector();
        collect(input, excluded, expr, withComments, kept);
        // Nodes are kept in document order: each element, then its namespace nodes, its
        // attributes, then its children.
        return Canonicalizer.serializeSubset(new Nodes(kept), withComments, new HashMap());
    }

    private static void collect(Node node, Node excluded, XPathExpression expr, boolean withComments, Vector kept)
        throws XPathExpressionException {
        // Returning here skips the excluded node and its whole subtree.
        if (node == excluded) return;
        // Without comments, comment nodes are neither tested nor kept.
        if (node.getNodeType() == Node.COMMENT_NODE && !withComments) return;
        // The document node itself is never kept, but its children are still visited.
        boolean keep = node.getNodeType() != Node.DOCUMENT_NODE
            && ((Boolean) expr.evaluate(node, XPathConstants.BOOLEAN)).booleanValue();
        if (keep) kept.addElement(node);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // namespace nodes go with their element, the other attributes by the expression
            if (keep) {
                // Every namespace node in scope at a kept element is kept, whatever the expression
                // says of it.
                Hashtable ns = Canonicalizer.collectNamespaceNodesInAncestors(node, true);
                for (Enumeration e = ns.elements(); e.hasMoreElements();) kept.addElement(e.nextElement());
            }
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                // Namespace declarations are not tested as attributes; they enter only as
                // namespace nodes of a kept element.
                if (a.getName().equals("xmlns") || a.getName().startsWith("xmlns:")) continue;
                if (((Boolean) expr.evaluate(a, XPathConstants.BOOLEAN)).booleanValue()) kept.addElement(a);
            }
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
            collect(c, excluded, expr, withComments, kept);
    }

    private static class Nodes implements NodeList {
        private Vector nodes;

        Nodes(Vector nodes) {
            this.nodes = nodes;
        }

        public Node item(int index) {
            // Past the end gives null, as NodeList specifies; a negative index throws from the
            // Vector.
            return index < nodes.size() ? (Node) nodes.elementAt(index) : null;
        }

        public int getLength() {
            return nodes.size();
        }
    }
}
