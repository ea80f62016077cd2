package com.ibm.xml.policy.tool;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;

/**
 *  A tree node class that enables us to attach DOM nodes to it
 */
public class MyMutableTreeNode extends DefaultMutableTreeNode {
    /**
     * The DOM node attached to this tree node; null until setNode is called.
     */
    Node node;

    MyMutableTreeNode(String label) { super(label); }

    MyMutableTreeNode() {}

    public Node       getNode() { return node; }
    public void      setNode(Node newNode) { node = newNode; }
}
