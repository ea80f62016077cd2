package com.ibm.xml.asn1;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class parses one ASN.1 module and prints the DTD of its types, which LabelSAX
 * and UnlabelSAX read. It is a hand-written recursive-descent parser.
 *
 * <p>
 * Every type assignment, named component and anonymous inner type becomes an element whose
 * fixed attributes give its type and tag. A component name declared again with another type
 * is qualified with its owner, e.g. "TBSCertificate.signature".
 */

class Engine {
    private static final String SEP = System.getProperty("line.separator");
    private static final String[] SIMPLE = { "BOOLEAN", "INTEGER", "ENUMERATED", "REAL", "NULL",
        "EXTERNAL", "NumericString", "PrintableString", "TeletexString", "T61String", "VideotexString",
        "VisibleString", "ISO646String", "IA5String", "GraphicString", "GeneralString", "UTCTime",
        "GeneralizedTime", "ObjectDescriptor" };
    private static final String PLAIN = "_BOOLEAN|_INTEGER|_BIT_STRING|_OCTET_STRING|_NULL|"
        + "_OBJECT_IDENTIFIER|_ObjectDescriptor|_EXTERNAL|_REAL|_ENUMERATED|_SEQUENCE|_SEQUENCE_OF|"
        + "_SET|_SET_OF|_NumericString|_PrintableString|_TeletexString|_T61String|_VideotexString|"
        + "_IA5String|_UTCTime|_GeneralizedTime|_GraphicString|_VisibleString|_ISO646String|"
        + "_GeneralString|_UNIVERSAL|_APPLICATION|_CONTEXT|_PRIVATE";

    private Reader in;
    private String text;
    private int pos;
    private String token;
    private boolean implicitTags;
    private Vector assignments;      // of Object[] { name, Type }
    private Hashtable types;         // name -> Type
    private Vector order;            // element names in declaration order
    private Hashtable decls;         // element name -> declaration text after the name

    /** A type: its kind, its tag if any, and its parts. */
    private static class Type {
        String kind;          // a simple type, SEQUENCE, SET, SEQUENCE OF, SET OF, CHOICE, ANY, DEFINED, TAGGED
        String tagClass, tagNum, tagging;
        Type inner;           // of OF and TAGGED
        String ref;           // of DEFINED
        Vector components = new Vector();   // of Object[] { name, Type, Boolean optional } or Type of COMPONENTS OF
    }

    Engine(Reader in) {
        this.in = in;
    }

    void ReInit(Reader in) {
        this.in = in;
    }

    /**
     * This parses one module.
     */
    void parse() throws ParseException, IOException {
        StringBuffer sb = new StringBuffer();
        char[] cb = new char[4096];
        for (int n; (n = in.read(cb)) > 0;) sb.append(cb, 0, n);
        text = sb.toString();
        pos = 0;
        implicitTags = false;
        assignments = new Vector();
        types = new Hashtable();
        next();

        ident();
        if (token.equals("{")) skipBalanced();
        expect("DEFINITIONS");
        if (token.equals("EXPLICIT") || token.equals("IMPLICIT") || token.equals("AUTOMATIC")) {
            implicitTags = !token.equals("EXPLICIT");
            next();
            expect("TAGS");
        }
        expect("::=");
        expect("BEGIN");
        if (token.equals("EXPORTS") || token.equals("IMPORTS")) skipTo(";");
        if (token.equals("IMPORTS")) skipTo(";");
        while (!token.equals("END")) {
            if (token.length() == 0) throw error("END expected");
            String name = ident();
            if (Character.isUpperCase(name.charAt(0))) {
                expect("::=");
                Type t = type();
                assignments.addElement(new Object[] { name, t });
                types.put(name, t);
            } else {
                type();
                expect("::=");
                skipValue();
            }
        }
    }

    /**
     * This prints the DTD of the parsed module and flushes the writer.
     */
    void print(Writer out) throws IOException {
        order = new Vector();
        decls = new Hashtable();
        for (int i = 0; i < assignments.size(); i++) {
            Object[] a = (Object[]) assignments.elementAt(i);
            declare((String) a[0], null, (Type) a[1]);
        }
        out.write("<!ENTITY % plain \"" + PLAIN + "\">" + SEP);
        String[] names = PLAIN.split("\\|");
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            String model = "(#PCDATA)";
            if (n.equals("_NULL")) model = "EMPTY";
            else if (n.equals("_EXTERNAL") || n.startsWith("_SEQUENCE") || n.startsWith("_SET")) model = "(%plain;)*";
            else if (i >= names.length - 4) model = "(#PCDATA|%plain;)*";
            out.write("<!ELEMENT " + n + " " + model + ">" + SEP);
            if (i >= names.length - 4)
                out.write("<!ATTLIST " + n + " tagNum CDATA #REQUIRED valueEncoding (PRIMITIVE|CONSTRUCTED) #REQUIRED"
                          + " encoding CDATA #IMPLIED>" + SEP);
        }
        out.write("<!ATTLIST _BIT_STRING encoding CDATA #IMPLIED length CDATA #IMPLIED>" + SEP);
        out.write("<!ATTLIST _OCTET_STRING encoding CDATA #IMPLIED>" + SEP);
        for (int i = 0; i < order.size(); i++) {
            String n = (String) order.elementAt(i);
            out.write(((String) decls.get(n)).replace("\u0000", n) + SEP);
        }
        out.flush();
    }

    // declares the element of a type, qualifying the name with the owner when it is taken by
    // another declaration, and returns the name used
    private String declare(String name, String owner, Type t) {
        Vector children = new Vector();
        String model = model(name, t, children);
        String type = t.kind;
        StringBuffer attrs = new StringBuffer(" type CDATA #FIXED \"" + type + "\"");
        if (t.tagClass != null) {
            attrs.append(" tagClass CDATA #FIXED \"" + t.tagClass + "\" tagNum CDATA #FIXED \"" + t.tagNum
                         + "\" tagging CDATA #FIXED \"" + tagging(t) + "\"");
        }
        if (type.equals("BIT STRING")) attrs.append(" encoding CDATA #IMPLIED length CDATA #IMPLIED");
        if (type.equals("OCTET STRING")) attrs.append(" encoding CDATA #IMPLIED");
        String decl = "<!ELEMENT \u0000 " + model + "> <!ATTLIST \u0000" + attrs + ">";
        String n = name;
        while (decls.get(n) != null && !decls.get(n).equals(decl)) n = owner + "." + n.substring(n.lastIndexOf('.') + 1);
        if (decls.get(n) == null) {
            decls.put(n, decl);
            order.addElement(n);
        }
        return n;
    }

    private String tagging(Type t) {
        Type r = t;
        for (int i = 0; r.kind.equals("DEFINED") && i < 100; i++) {
            Type target = (Type) types.get(r.ref);
            if (target == null || (r != t && r.tagClass != null)) break;
            r = target;
        }
        if ((r.kind.equals("CHOICE") || r.kind.equals("ANY")) && (r == t || r.tagClass == null)) return "EXPLICIT";
        if (t.tagging != null) return t.tagging;
        return implicitTags ? "IMPLICIT" : "EXPLICIT";
    }

    private String model(String name, Type t, Vector children) {
        String k = t.kind;
        if (k.equals("NULL")) return "EMPTY";
        if (k.equals("ANY")) return "(%plain;)";
        if (k.equals("EXTERNAL")) return "(%plain;)*";
        if (k.equals("DEFINED")) return "(" + t.ref + ")";
        if (k.equals("TAGGED")) return "(" + declare(name + ".tagged", name, t.inner) + ")";
        if (k.equals("SEQUENCE OF") || k.equals("SET OF")) return "(" + item(name, t.inner) + ")*";
        if (k.equals("SEQUENCE") || k.equals("SET") || k.equals("CHOICE")) {
            StringBuffer sb = new StringBuffer();
            addComponents(name, t, sb, k.equals("SEQUENCE") ? ", " : "|");
            if (sb.length() == 0) return "EMPTY";
            return "(" + sb + ")" + (k.equals("SET") ? "*" : "");
        }
        return "(#PCDATA)";
    }

    private void addComponents(String owner, Type t, StringBuffer sb, String sep) {
        for (int i = 0; i < t.components.size(); i++) {
            Object c = t.components.elementAt(i);
            if (c instanceof Type) {
                Type of = (Type) types.get(((Type) c).ref);
                if (of != null) addComponents(owner, of, sb, sep);
                continue;
            }
            Object[] comp = (Object[]) c;
            if (sb.length() > 0) sb.append(sep);
            sb.append(declare((String) comp[0], owner, (Type) comp[1]));
            if (((Boolean) comp[2]).booleanValue()) sb.append("?");
        }
    }

    // the element name of a SEQUENCE OF or SET OF item
    private String item(String owner, Type t) {
        if (t.tagClass == null) {
            if (t.kind.equals("DEFINED")) return t.ref;
            if (t.kind.equals("TeletexString")) return "_T61String";
            if (t.kind.equals("ISO646String")) return "_VisibleString";
            if (t.kind.equals("NULL") || t.kind.equals("BIT STRING") || t.kind.equals("OCTET STRING")
                || t.kind.equals("OBJECT IDENTIFIER") || isSimple(t.kind))
                return "_" + t.kind.replace(' ', '_');
        }
        return declare(owner + ".item", owner, t);
    }

    private static boolean isSimple(String kind) {
        for (int i = 0; i < SIMPLE.length; i++)
            if (SIMPLE[i].equals(kind) && !kind.equals("EXTERNAL")) return true;
        return false;
    }

    // Type := [Tag [IMPLICIT|EXPLICIT]] BuiltinType-or-Reference [constraint]
    private Type type() throws ParseException {
        if (token.equals("[")) {
            next();
            String cl = "CONTEXT";
            if (token.equals("UNIVERSAL") || token.equals("APPLICATION") || token.equals("PRIVATE")) {
                cl = token;
                next();
            }
            String num = token;
            if (!Character.isDigit(num.charAt(0))) throw error("tag number expected");
            next();
            expect("]");
            String tagging = null;
            if (token.equals("IMPLICIT") || token.equals("EXPLICIT")) {
                tagging = token;
                next();
            }
            Type t = type();
            if (t.tagClass != null) {
                Type outer = new Type();
                outer.kind = "TAGGED";
                outer.inner = t;
                t = outer;
            }
            t.tagClass = cl;
            t.tagNum = num;
            t.tagging = tagging;
            return t;
        }
        Type t = new Type();
        String w = ident();
        if (w.equals("BIT") || w.equals("OCTET")) {
            expect("STRING");
            t.kind = w + " STRING";
        } else if (w.equals("OBJECT")) {
            expect("IDENTIFIER");
            t.kind = "OBJECT IDENTIFIER";
        } else if (w.equals("SEQUENCE") || w.equals("SET")) {
            if (token.equals("SIZE")) next();
            if (token.equals("(")) skipBalanced();
            if (token.equals("OF")) {
                next();
                t.kind = w + " OF";
                t.inner = type();
            } else {
                t.kind = w;
                components(t, true);
            }
        } else if (w.equals("CHOICE")) {
            t.kind = w;
            components(t, false);
        } else if (w.equals("ANY")) {
            t.kind = w;
            if (token.equals("DEFINED")) {
                next();
                expect("BY");
                ident();
            }
        } else if (isSimple(w) || w.equals("EXTERNAL")) {
            t.kind = w;
        } else if (Character.isUpperCase(w.charAt(0))) {
            t.kind = "DEFINED";
            t.ref = w;
            if (token.equals(".")) {
                next();
                t.ref = ident();
            }
        } else {
            throw error("type expected");
        }
        if (token.equals("{")) skipBalanced();   // named numbers or bits
        while (token.equals("(")) skipBalanced(); // constraints
        return t;
    }

    // '{' Component (',' Component)* '}'
    private void components(Type t, boolean withOptional) throws ParseException {
        expect("{");
        while (!token.equals("}")) {
            if (token.equals("...")) {
                next();
            } else if (token.equals("COMPONENTS")) {
                next();
                expect("OF");
                t.components.addElement(type());
            } else {
                String name = ident();
                Type ct = type();
                boolean optional = false;
                if (withOptional && token.equals("OPTIONAL")) {
                    optional = true;
                    next();
                } else if (withOptional && token.equals("DEFAULT")) {
                    optional = true;
                    next();
                    skipValue();
                }
                t.components.addElement(new Object[] { name, ct, Boolean.valueOf(optional) });
            }
            if (token.equals(",")) next();
            else if (!token.equals("}")) throw error("',' or '}' expected");
        }
        next();
    }

    private void skipValue() throws ParseException {
        if (token.equals("{")) {
            skipBalanced();
        } else {
            if (token.equals("-")) next();
            next();
        }
    }

    private void skipBalanced() throws ParseException {
        String open = token;
        String close = open.equals("{") ? "}" : ")";
        int depth = 0;
        do {
            if (token.length() == 0) throw error("'" + close + "' expected");
            if (token.equals(open)) depth++;
            if (token.equals(close)) depth--;
            next();
        } while (depth > 0);
    }

    private void skipTo(String t) throws ParseException {
        while (!token.equals(t)) {
            if (token.length() == 0) throw error("'" + t + "' expected");
            next();
        }
        next();
    }

    private String ident() throws ParseException {
        String s = token;
        if (s.length() == 0 || !Character.isLetter(s.charAt(0))) throw error("identifier expected");
        next();
        return s;
    }

    private void expect(String t) throws ParseException {
        if (!token.equals(t)) throw error("'" + t + "' expected");
        next();
    }

    private ParseException error(String message) {
        int line = 1;
        for (int i = 0; i < pos && i < text.length(); i++)
            if (text.charAt(i) == '\n') line++;
        return new ParseException("Line " + line + ": " + message + ", found '" + token + "'");
    }

    // reads the next token; the empty string at the end
    private void next() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        if (pos >= text.length()) {
            token = "";
            return;
        }
        int start = pos;
        char c = text.charAt(pos);
        if (Character.isLetterOrDigit(c)) {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                   || (text.charAt(pos) == '-' && pos + 1 < text.length() && Character.isLetterOrDigit(text.charAt(pos + 1)))))
                pos++;
        } else if (text.startsWith("::=", pos)) {
            pos += 3;
        } else if (text.startsWith("...", pos)) {
            pos += 3;
        } else if (text.startsWith("..", pos)) {
            pos += 2;
        } else if (c == '"' || c == '\'') {
            int end = text.indexOf(c, pos + 1);
            pos = end < 0 ? text.length() : end + 1;
            while (pos < text.length() && Character.isLetter(text.charAt(pos))) pos++;
        } else {
            pos++;
        }
        token = text.substring(start, pos);
    }
}
