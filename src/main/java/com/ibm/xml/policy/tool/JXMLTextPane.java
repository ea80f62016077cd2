/*
 * Shows a DOM document as styled text in a text pane. writeDOM empties the pane, sets up the
 * DOMWriter for canonical output and passes it this pane with the document. print appends text at
 * the end in a given colour, switching bold on only for black. A single Style object is reused and
 * changed on every print call.
 */
package com.ibm.xml.policy.tool;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.w3c.dom.Document;

/**
 * JTextPane with custom printing functionalities
 */
public class JXMLTextPane extends JTextPane {

    DOMWriter                   dw;
    Style                       style;
    DefaultStyledDocument       sdoc = null;

    public JXMLTextPane() {
        super();
        dw = new DOMWriter();
        // Unnamed style with no parent, created once and mutated by every print call.
        style = addStyle(null, null);
        sdoc = new DefaultStyledDocument();
        setStyledDocument(sdoc);
    }

    public void writeDOM(Document doc, String publicId, String systemId, String encoding, boolean pure) {
        clear();
        dw.setPublicId(publicId);
        dw.setSystemId(systemId);
        dw.setEncoding(encoding);
        dw.setPure(pure);
        dw.setCanonical(true);
        dw.print(this, doc);
    }

    public void print(String str, Color c) {
        StyleConstants.setForeground(style, c);
        // Identity comparison: only the Color.black constant turns bold on, and bold is switched
        // off again after the insert so later text stays plain.
        if (c == Color.black) {
            StyleConstants.setBold(style, true);
        }

        try {
            // Inserting at the current length is always a valid offset.
            sdoc.insertString(sdoc.getLength(), str, style);
        }
        catch (BadLocationException exc) { }

        if (c == Color.black) {
            StyleConstants.setBold(style, false);
        }
    }

    public Style getStyle() {
        return style;
    }

    public void clear() { setText(""); }
}
