/*
 * Helpers over the standard DOM and JAXP APIs: building namespace-aware parsers and documents,
 * serializing an element, walking children so that entity references are transparent, finding
 * child elements, gathering text, adding indentation text nodes, and resolving or replacing
 * namespace prefixes. getFirstChild2 and getNextSibling2 both descend through
 * getFirstChild2Inside, so together they list children as if entity references were expanded in
 * place. Indentation falls back to DEFAULT_INDENT when it is given a null config.
 */
package com.ibm.dom.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers: namespace-aware documents, serialization, child walkers, text and indentation.
 */
public class DOMUtil {

    /** Indentation on, two spaces a level. */
    public static final IndentConfig DEFAULT_INDENT = new IndentConfig(true, 2);

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /**
     * Uses a new namespace-aware factory on each call, so parsed nodes get local names and
     * namespace URIs.
     */
    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    public static Document newDocument() {
        try {
            return newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // Turns the checked exception into an unchecked one, keeping only its string form.
            throw new RuntimeException(e.toString());
        }
    }

    /** The element as XML text, without an XML declaration. */
    public static String serializeElement(Element element) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(element), new StreamResult(sw));
        return sw.toString();
    }

    /** As getFirstChild, but the children of an entity reference count as the parent's. */
    public static Node getFirstChild2(Node parent) {
        Node n = parent.getFirstChild();
        // Entity references with no children are skipped; the first one that has children is
        // entered.
        while (n != null && n.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            if (n.getFirstChild() != null) return getFirstChild2Inside(n);
            n = n.getNextSibling();
        }
        return n;
    }

    /**
     * Needs ref to have a child. It descends through nested references as long as each has a
     * child, and returns an empty nested reference itself.
     */
    private static Node getFirstChild2Inside(Node ref) {
        Node n = ref.getFirstChild();
        if (n.getNodeType() == Node.ENTITY_REFERENCE_NODE && n.getFirstChild() != null)
            return getFirstChild2Inside(n);
        return n;
    }

    /** As getNextSibling, walking into and out of entity references. */
    public static Node getNextSibling2(Node node) {
        Node n = node;
        while (true) {
            Node next = n.getNextSibling();
            // At the end of an entity reference's children the walk climbs out and continues after
            // the reference; at the end of any other parent there is no next node.
            if (next == null) {
                Node parent = n.getParentNode();
                if (parent == null || parent.getNodeType() != Node.ENTITY_REFERENCE_NODE) return null;
                n = parent;
                continue;
            }
            if (next.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                // A following entity reference is entered if it has children and passed over if it
                // does not.
                if (next.getFirstChild() != null) return getFirstChild2Inside(next);
                n = next;
                continue;
            }
            return next;
        }
    }

    public static Element getFirstChildElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        return null;
    }

    public static Element getNextElement(Node node) {
        for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        return null;
    }

    /**
     * ns must not be null, and an element without a namespace never matches.
     */
    public static Element getFirstChildElementNamed(Node parent, String ns, String localName) {
        for (Element e = getFirstChildElement(parent); e != null; e = getNextElement(e))
            if (ns.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName())) return e;
        return null;
    }

    public static Element getFirstChildElementNamed(Node parent, String localName) {
        for (Element e = getFirstChildElement(parent); e != null; e = getNextElement(e)) {
            // Nodes made without namespaces have no local name, so the node name is compared
            // instead; "ds:Foo" then matches only "ds:Foo".
            String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
            if (localName.equals(name)) return e;
        }
        return null;
    }

    /** All descendant text and CDATA, joined. */
    public static String getStringValue(Node node) {
        StringBuffer sb = new StringBuffer();
        appendStringValue(node, sb);
        return sb.toString();
    }

    /**
     * Recurses into every non-text child, so text inside child elements and entity references is
     * joined in document order; comments add nothing.
     */
    private static void appendStringValue(Node node, StringBuffer sb) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                sb.append(n.getNodeValue());
            else
                appendStringValue(n, sb);
        }
    }

    public static void appendText(Node parent, String text) {
        // A Document has no owner document, so it creates the text node itself.
        Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
        parent.appendChild(doc.createTextNode(text));
    }

    public static void removeAllChildren(Node parent) {
        while (parent.getFirstChild() != null)
            parent.removeChild(parent.getFirstChild());
    }

    public static Element createTextElementNS(Document doc, String ns, String qname, String text) {
        Element e = doc.createElementNS(ns, qname);
        appendText(e, text);
        return e;
    }

    /** Appends a line break and the indentation of the depth, when indenting (null: the default). */
    public static void addIndent(Element parent, IndentConfig iconf, int depth) {
        addIndentBefore(parent, null, iconf, depth);
    }

    public static void addIndentBefore(Element parent, Node next, IndentConfig iconf, int depth) {
        if (iconf == null) iconf = DEFAULT_INDENT;
        if (!iconf.doIndentation()) return;
        // A null next makes insertBefore append the text at the end.
        parent.insertBefore(parent.getOwnerDocument().createTextNode("\n" + getSpaces(iconf, depth)), next);
    }

    public static String getSpaces(IndentConfig iconf, int depth) {
        if (iconf == null) iconf = DEFAULT_INDENT;
        StringBuffer sb = new StringBuffer();
        // Gives depth times unit spaces; depth 3 with the default unit 2 gives 6.
        for (int i = 0; i < depth * iconf.getUnit(); i++) sb.append(' ');
        return sb.toString();
    }

    /** Gives the element and its descendant elements in the namespace the prefix. */
    public static void replacePrefix(Element element, String ns, String prefix) {
        // Only element prefixes change; attributes keep theirs.
        if (ns.equals(element.getNamespaceURI())) element.setPrefix(prefix);
        for (Element e = getFirstChildElement(element); e != null; e = getNextElement(e))
            replacePrefix(e, ns, prefix);
    }

    /** The namespace the prefix is bound to at the node, or null. */
    public static String getNamespaceForPrefix(String prefix, Node context) {
        // The xml prefix is bound without any declaration.
        if (prefix.equals("xml")) return XML_NS;
        for (Node n = context; n != null; n = n.getParentNode()) {
            // An attribute has no parent node, so the search moves on to its owner element.
            if (n.getNodeType() == Node.ATTRIBUTE_NODE) n = ((Attr) n).getOwnerElement();
            // Non-elements such as the document are passed over, and the loop ends once the parent
            // is null.
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            // Looks for an xmlns:prefix declaration on this element before its ancestors, so the
            // nearest binding wins.
            Attr a = ((Element) n).getAttributeNodeNS(XMLNS_NS, prefix);
            if (a != null) return a.getValue();
        }
        return null;
    }
}
