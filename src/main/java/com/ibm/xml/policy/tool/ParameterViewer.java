/*
 * Frame that shows one DOM node as read-only XML text inside a titled scroll pane. The constructor
 * builds the pane first, then a DOMWriter set to pure and canonical output; writeDOM prints a node
 * into the pane and clearDOM empties it.
 */
package com.ibm.xml.policy.tool;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.w3c.dom.Node;

/**
 *  Shows a parameter node as XML text
 */
public class ParameterViewer extends JFrame {
    private JScrollPane sp;
    private JXMLTextPane xmlTP;
    private DOMWriter dw;

    public ParameterViewer() {
        super(new StringBuffer().append(Strings.PARA_INSPECTOR).append(" - ").append(Strings.PROG_NAME).toString());

        init();
        dw = new DOMWriter();
        dw.setPure(true);
        dw.setCanonical(true);
    }

    public void clearDOM() { xmlTP.clear(); }

    private void init() {
        setSize(300,300);
        getContentPane().setLayout(new GridLayout(0,1));

        sp = new JScrollPane();
        sp.setBorder(BorderFactory.createTitledBorder("parameter"));
        xmlTP = new JXMLTextPane();
        xmlTP.setEditable(false);
        sp.setViewportView(xmlTP);

        getContentPane().add(sp);
    }

    /**
     * Output goes through the shared DOMWriter.
     */
    public void writeDOM(String name, Node node) { dw.print(xmlTP, node); }
}
