/*
 * Stand-in for DTD of an outside XML parser library (com.ibm.xml.parser), written for this
 * project. It reads DTD text through the SAX DeclHandler and turns each element's content
 * model into an automaton over child element names (a Thompson NFA, stepped as state sets
 * that are cached per parent element), to tell which names may be appended to an element
 * and whether its content may end.
 */
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class DTD {
    static final String EOC = " *EOC* ";
    static final String PCDATA = "#PCDATA";

    private Map models = new HashMap();       // element name -> Model
    private Map attributes = new HashMap();   // element name + " " + attribute -> AttDef
    private Map states = new WeakHashMap();   // Element -> Cursor

    /** Reads the declarations of the DTD text. */
    public DTD(Reader dtdText) throws IOException, SAXException {
        final StringBuffer text = new StringBuffer();
        char[] cb = new char[8192];
        for (int n; (n = dtdText.read(cb)) > 0;) text.append(cb, 0, n);
        DefaultHandler2 handler = new DefaultHandler2() {
            public void elementDecl(String name, String model) {
                models.put(name, new Model(model));
            }
            public void attributeDecl(String eName, String aName, String type, String mode, String value) {
                attributes.put(eName + " " + aName, new AttDef(value));
            }
            // Every entity the parser asks for is answered with the whole DTD text, whatever its
            // ids, and this includes parameter entities that the DTD references. DefaultHandler2
            // instead returns null, so the parser fetches the system id itself.
            public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
                return new InputSource(new StringReader(text.toString()));
            }
        };
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            org.xml.sax.XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
            reader.setEntityResolver(handler);
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader("<!DOCTYPE x SYSTEM \"x.dtd\"><x/>")));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /** The declaration of the attribute, or null. */
    public AttDef getAttributeDeclaration(String element, String attribute) {
        return (AttDef) attributes.get(element + " " + attribute);
    }

    /**
     * A table of the names the element's content model may take, "#PCDATA" when it allows
     * text, and " *EOC* ", in declaration order.
     */
    public Hashtable prepareTable(String elementName) {
        Hashtable table = new OrderedTable();
        Model m = model(elementName);
        for (int i = 0; i < m.names.size(); i++) {
            String name = (String) m.names.elementAt(i);
            table.put(name, new InsertableElement(name));
        }
        if (m.mixed) table.put(PCDATA, new InsertableElement(PCDATA));
        table.put(EOC, new InsertableElement(EOC));
        return table;
    }

    /**
     * Sets the status of every entry: whether the name may follow the parent's element
     * children, and for " *EOC* " whether its content may end there.
     */
    public Hashtable getAppendableElements(Element parent, Hashtable table) {
        Model m = model(parent.getTagName());
        BitSet set = step(parent, m);
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            InsertableElement ie = (InsertableElement) e.nextElement();
            if (ie.name.equals(EOC)) ie.status = set.get(m.accept);
            else if (ie.name.equals(PCDATA)) ie.status = m.mixed;
            else ie.status = !m.next(set, ie.name).isEmpty();
        }
        return table;
    }

    private Model model(String name) {
        Model m = (Model) models.get(name);
        if (m == null) {
            m = new Model("EMPTY");
            models.put(name, m);
        }
        return m;
    }

    // the state set after the parent's element children, continuing from the cached cursor
    private BitSet step(Element parent, Model m) {
        Cursor c = (Cursor) states.get(parent);
        if (c == null || c.model != m || (c.last != null && c.last.getParentNode() != parent)) {
            c = new Cursor();
            c.model = m;
            c.set = m.start;
            states.put(parent, c);
        }
        Node n = c.last == null ? parent.getFirstChild() : c.last.getNextSibling();
        for (; n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) c.set = m.next(c.set, ((Element) n).getTagName());
            c.last = n;
        }
        return c.set;
    }

    private static class Cursor {
        Model model;
        BitSet set;
        Node last;
    }

    private static class OrderedTable extends Hashtable {
        private Vector order = new Vector();

        public synchronized Object put(Object key, Object value) {
            if (!containsKey(key)) order.addElement(key);
            return super.put(key, value);
        }

        public synchronized Enumeration elements() {
            Vector values = new Vector();
            for (int i = 0; i < order.size(); i++) values.addElement(get(order.elementAt(i)));
            return values.elements();
        }

        public synchronized Enumeration keys() {
            return order.elements();
        }
    }

    /** A content model as an NFA: states, labelled transitions and epsilon moves. */
    private static class Model {
        Vector names = new Vector();
        boolean mixed = false;
        Vector labels = new Vector();    // per state: the label of its one transition, or null
        Vector targets = new Vector();   // per state: Integer target of that transition
        Vector epsilons = new Vector();  // per state: Vector of Integer
        int accept;
        BitSet start;
        private Map memo = new HashMap();
        private String text;
        private int pos;

        Model(String model) {
            text = model.replaceAll("\\s", "");
            int[] frag;
            // ANY gets the same single-state model as EMPTY here. As a result, no child name is
            // ever marked appendable and only " *EOC* " can be true, although ANY content in XML
            // allows any declared element.
            if (text.equals("EMPTY") || text.equals("ANY")) {
                int s = state();
                frag = new int[] { s, s };
            } else {
                pos = 0;
                frag = particle();
            }
            accept = frag[1];
            BitSet s = new BitSet();
            s.set(frag[0]);
            start = closure(s);
        }

        private int state() {
            labels.addElement(null);
            targets.addElement(null);
            epsilons.addElement(new Vector());
            return labels.size() - 1;
        }

        private void epsilon(int from, int to) {
            ((Vector) epsilons.elementAt(from)).addElement(Integer.valueOf(to));
        }

        // particle := (name | '(' particle ((',' | '|') particle)* ')') ('?' | '*' | '+')?
        private int[] particle() {
            int[] frag;
            if (text.charAt(pos) == '(') {
                pos++;
                Vector parts = new Vector();
                char sep = 0;
                while (true) {
                    parts.addElement(particle());
                    char c = text.charAt(pos++);
                    if (c == ')') break;
                    sep = c;
                }
                int in = state(), out = state();
                if (sep == '|') {
                    for (int i = 0; i < parts.size(); i++) {
                        int[] p = (int[]) parts.elementAt(i);
                        epsilon(in, p[0]);
                        epsilon(p[1], out);
                    }
                } else {
                    int prev = in;
                    for (int i = 0; i < parts.size(); i++) {
                        int[] p = (int[]) parts.elementAt(i);
                        epsilon(prev, p[0]);
                        prev = p[1];
                    }
                    epsilon(prev, out);
                }
                frag = new int[] { in, out };
            } else {
                int end = pos;
                while (end < text.length() && "()|,?*+".indexOf(text.charAt(end)) < 0) end++;
                String name = text.substring(pos, end);
                pos = end;
                int in = state(), out = state();
                if (name.equals(PCDATA)) {
                    mixed = true;
                    epsilon(in, out);
                } else {
                    labels.setElementAt(name, in);
                    targets.setElementAt(Integer.valueOf(out), in);
                    if (!names.contains(name)) names.addElement(name);
                }
                frag = new int[] { in, out };
            }
            if (pos < text.length() && "?*+".indexOf(text.charAt(pos)) >= 0) {
                char q = text.charAt(pos++);
                int in = state(), out = state();
                epsilon(in, frag[0]);
                epsilon(frag[1], out);
                if (q != '+') epsilon(in, out);
                if (q != '?') epsilon(frag[1], frag[0]);
                frag = new int[] { in, out };
            }
            return frag;
        }

        private BitSet closure(BitSet set) {
            BitSet result = (BitSet) set.clone();
            Vector todo = new Vector();
            for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) todo.addElement(Integer.valueOf(i));
            while (!todo.isEmpty()) {
                int s = ((Integer) todo.remove(todo.size() - 1)).intValue();
                Vector eps = (Vector) epsilons.elementAt(s);
                for (int i = 0; i < eps.size(); i++) {
                    int t = ((Integer) eps.elementAt(i)).intValue();
                    if (!result.get(t)) {
                        result.set(t);
                        todo.addElement(Integer.valueOf(t));
                    }
                }
            }
            return result;
        }

        /** The state set after taking the name from the set (empty when it may not follow). */
        BitSet next(BitSet set, String name) {
            Map row = (Map) memo.get(set);
            if (row == null) {
                row = new HashMap();
                memo.put(set, row);
            }
            BitSet result = (BitSet) row.get(name);
            if (result == null) {
                BitSet moved = new BitSet();
                for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1))
                    if (name.equals(labels.elementAt(i))) moved.set(((Integer) targets.elementAt(i)).intValue());
                result = closure(moved);
                row.put(name, result);
            }
            return result;
        }
    }
}
