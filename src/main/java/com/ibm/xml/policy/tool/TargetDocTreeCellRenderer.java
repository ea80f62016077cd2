package com.ibm.xml.policy.tool;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the target tree: a node that carries a decision is drawn green when granted and red
 * when denied, with the decision as its tooltip.
 */
public class TargetDocTreeCellRenderer extends DefaultTreeCellRenderer {

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
        // The default renderer sets the label, icon and colours first; a decision then overrides
        // the foreground.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        Object o = ((DefaultMutableTreeNode) value).getUserObject();
        if (o instanceof DecisionTreeNode) {
            DecisionTreeNode d = (DecisionTreeNode) o;
            // Any permission other than "grant" is drawn red.
            setForeground(d.permission.equals("grant") ? Color.green.darker() : Color.red);
            setToolTipText(d.getTooltipText());
        } else {
            // The one renderer component draws every cell, so a tooltip left from a decorated node
            // must be cleared.
            setToolTipText(null);
        }
        return this;
    }
}
