/*
 * Mirrors a DOM document as a Swing tree and keeps a map from each shown DOM node to its tree
 * node, so nodes found by XPath can be located in the tree. documentReady rebuilds both the tree
 * and the map, and checkXPath and showDecisions look nodes up in that map. showDecisions swaps a
 * DecisionTreeNode in as a node's user object and records the node, removeDecisions restores the
 * old objects from that record, and a popup-trigger click on a decorated node shows its popup.
 */
package com.ibm.xml.policy.tool;

import com.ibm.xml.policy.util.Util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows a DOM document as a tree of elements, attributes and text, and marks the nodes that
 * a decision list decides.
 */
public class DOMTree extends JTree {
    /**
     * Namespace of the object elements in the access request and the decision elements in the
     * decision list.
     */
    private static final String XACL_NS = "http://www.trl.ibm.com/projects/xml/xacl";

    private VisualTool vt;
    private boolean showAttributes;
    private Document doc = null;
    // DOM node -> tree node
    private Hashtable treeNodes = new Hashtable();
    // tree nodes that carry a DecisionTreeNode
    private Vector decorated = new Vector();

    public DOMTree(VisualTool vt, boolean showAttributes, TreeCellRenderer r) {
        // The model starts with a null root, so the tree is empty until documentReady; registering
        // with the ToolTipManager lets the renderer's tooltips appear.
        super(new DefaultTreeModel(null));
        this.vt = vt;
        this.showAttributes = showAttributes;
        setCellRenderer(r);
        ToolTipManager.sharedInstance().registerComponent(this);
        // The trigger is tested on both press and release because platforms differ on which of the
        // two is the popup trigger.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { popup(e); }
            public void mouseReleased(MouseEvent e) { popup(e); }
        });
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger()) return;
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if (path == null) return;
        // Every node in the model is built by build, so this cast holds for any path found.
        Object o = ((MyMutableTreeNode) path.getLastPathComponent()).getUserObject();
        if (o instanceof DecisionTreeNode)
            ((DecisionTreeNode) o).getPopup().show(this, e.getX(), e.getY());
    }

    /**
     * Rebuilds the tree from the document; null empties it.
     */
    public void documentReady(Document doc) {
        this.doc = doc;
        // Both lists are cleared before rebuilding, so no DOM node or decoration of the previous
        // document survives.
        treeNodes.clear();
        decorated.clear();
        setModel(new DefaultTreeModel(doc == null ? null : build(doc.getDocumentElement())));
        // getRowCount grows as rows expand, so later passes of the loop also open rows revealed by
        // earlier ones, leaving every node expanded.
        for (int i = 0; i < getRowCount(); i++)
            expandRow(i);
    }

    private MyMutableTreeNode build(Node n) {
        MyMutableTreeNode t;
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            t = new MyMutableTreeNode(((Element) n).getTagName());
            NamedNodeMap attrs = n.getAttributes();
            // Attributes appear only when showAttributes is set, and they come before the child
            // elements and text.
            for (int i = 0; showAttributes && i < attrs.getLength(); i++)
                t.add(build(attrs.item(i)));
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                // Whitespace-only text is skipped, and comments, processing instructions and other
                // node types are not shown at all.
                if (c.getNodeType() == Node.ELEMENT_NODE
                    || (c.getNodeType() == Node.TEXT_NODE && !c.getNodeValue().trim().equals("")))
                    t.add(build(c));
            }
        } else if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
            t = new MyMutableTreeNode("@" + n.getNodeName() + "=\"" + n.getNodeValue() + "\"");
        } else {
            t = new MyMutableTreeNode(n.getNodeValue().trim());
        }
        t.setNode(n);
        // Every shown node is registered, so an XPath result that is an element, a shown attribute
        // or non-blank text can be mapped back to its tree node.
        treeNodes.put(n, t);
        return t;
    }

    /**
     * Puts the XPath of the selected node into the href field.
     */
    public void makeXPath() {
        MyMutableTreeNode t = (MyMutableTreeNode) getLastSelectedPathComponent();
        if (t == null) {
            vt.println("Select a node of the target document first.");
            return;
        }
        vt.tfHref.setText(Util.makeXPath(t.getNode()));
    }

    /**
     * Selects the nodes the XPath finds, resolving prefixes as the engine does.
     */
    public void checkXPath(String xpath) {
        try {
            // Prefixes in the expression resolve against the first xacl object element of the
            // access request when there is one, otherwise against the target's root element.
            Node nsNode = doc.getDocumentElement();
            if (vt.access_req != null) {
                NodeList objects = vt.access_req.getElementsByTagNameNS(XACL_NS, "object");
                if (objects.getLength() > 0) nsNode = objects.item(0);
            }
            NodeList nl = XPathAPI.selectNodeList(doc.getDocumentElement(), xpath, nsNode);
            clearSelection();
            for (int i = 0; i < nl.getLength(); i++) {
                MyMutableTreeNode t = (MyMutableTreeNode) treeNodes.get(nl.item(i));
                // Nodes with no tree node, such as blank text or hidden attributes, are not
                // selected but still count in the reported total.
                if (t == null) continue;
                TreePath path = new TreePath(t.getPath());
                addSelectionPath(path);
                scrollPathToVisible(path);
            }
            vt.println(nl.getLength() + " node(s) found by " + xpath);
        } catch (Exception e) {
            // An expression that fails, or a call before any document is loaded, is only reported
            // on the console.
            vt.println(e.toString());
        }
    }

    /**
     * Marks every node that the decision list decides, finding it by the decision's href.
     */
    public void showDecisions(Document decisionList) {
        if (decisionList == null || doc == null) return;
        NodeList decisions = decisionList.getElementsByTagNameNS(XACL_NS, "decision");
        for (int i = 0; i < decisions.getLength(); i++) {
            Element d = (Element) decisions.item(i);
            NodeList nl;
            try {
                // Each href is evaluated from the target root, with the decision element itself
                // resolving the prefixes.
                nl = XPathAPI.selectNodeList(doc.getDocumentElement(), d.getAttribute("href"), d);
            } catch (Exception e) {
                vt.println(e.toString());
                continue;
            }
            // Only an href that selects exactly one node is marked; none or several are skipped
            // without a message.
            if (nl.getLength() != 1) continue;
            MyMutableTreeNode t = (MyMutableTreeNode) treeNodes.get(nl.item(0));
            if (t == null) continue;
            DecisionTreeNode dtn = new DecisionTreeNode(d, vt);
            // The old user object is kept inside the DecisionTreeNode so removeDecisions can put
            // it back.
            dtn.orgUserObject = t.getUserObject();
            t.setUserObject(dtn);
            decorated.addElement(t);
            ((DefaultTreeModel) getModel()).nodeChanged(t);
            makeVisible(new TreePath(t.getPath()));
        }
    }

    /**
     * Takes the decisions off the tree again.
     */
    public void removeDecisions() {
        // Walking backwards unwinds a node decorated by several showDecisions calls layer by
        // layer, ending at its original label.
        for (int i = decorated.size() - 1; i >= 0; i--) {
            MyMutableTreeNode t = (MyMutableTreeNode) decorated.elementAt(i);
            t.setUserObject(((DecisionTreeNode) t.getUserObject()).orgUserObject);
            ((DefaultTreeModel) getModel()).nodeChanged(t);
        }
        decorated.removeAllElements();
    }
}
