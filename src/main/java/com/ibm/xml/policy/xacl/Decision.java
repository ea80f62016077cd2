package com.ibm.xml.policy.xacl;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Target Node, Permission, ProvisionalAction, Precedence Value
 */

public class Decision {
    /**
     * Stays 0 until setPrecedenceValue is called.
     */
    private short		m_Precedence;               // Precedence Value
    private Node		m_TargetNode = null;        // Target Node
    private String 	m_TargetNodeXPath = null;	// Target Node XPath
    private String		m_Permission = null;        //permission
    private ProvisionalAction[]	m_PAction = null;       //provisional actions
    private boolean m_IsDefaultPolicyApplied = false;  //true: default applied, false: specific-policy applied
    private String  m_OriginalAclMadeThisDecision = null; // ID of the originating ACL
    private Vector	m_AclsMadeThisDecision = new Vector();

    /**
     * constructor
     */
    Decision() {}

    /**
     * clone a new Decision object
     */
    Decision cloneDecision() {
        // Copies the target node, permission, provisional actions, default flag and originating
        // acl id. Precedence, target XPath and the acl vector are not copied, so the clone starts
        // with precedence 0 and a null XPath. The provisional action array is shared by reference,
        // not duplicated.
        Decision new_decision = new Decision();
        new_decision.setTargetNode(this.m_TargetNode);
        new_decision.setPermission(this.getPermission());
        new_decision.setProvisionalActions(this.getProvisionalActions());
        new_decision.m_IsDefaultPolicyApplied = this.m_IsDefaultPolicyApplied;
        new_decision.m_OriginalAclMadeThisDecision = this.m_OriginalAclMadeThisDecision;
        return new_decision;
    }

    /**
     * return permission
     */
    public String getPermission() {
        return m_Permission;
    }

    /**
     * set permission
     */
    void setPermission(String permission) {
        m_Permission = permission;
    }

    /**
     * return provisional actions
     */
    public ProvisionalAction[] getProvisionalActions() {
        return m_PAction;
    }

    /**
     * set provisional actions
     */
    void setProvisionalActions(ProvisionalAction[] pa) {
        m_PAction = pa;
    }

    /**
     * return target node
     */
    public Node getTargetNode() {
        return m_TargetNode;
    }

    /**
     * set target node
     */
    void setTargetNode(Node targetNode) {
        m_TargetNode = targetNode;
    }

    /**
     * return target node XPath
     */
    public String getTargetNodeXPath() {
        return m_TargetNodeXPath;
    }

    /**
     * set target node XPath
     */
    void setTargetNodeXPath(String xpath) {
        m_TargetNodeXPath = xpath;
    }

    /**
     * return precedence value
     */
    short getPrecedenceValue() {
        return m_Precedence;
    }

    /**
     * set precedence value
     */
    void setPrecedenceValue(short pv) {
        m_Precedence = pv;
    }

    /**
     * return if the decision obeys default policy
     */
    public boolean isDefaultPolicyApplied() {
        return m_IsDefaultPolicyApplied;
    }

    /**
     * set to apply default permission
     */
    void setIsDefaultPolicyApplied(boolean b) {
        m_IsDefaultPolicyApplied = b;
    }

    /**
     * return the originating ACL's ID
     */
    public String getOriginatingAcl() {
        return m_OriginalAclMadeThisDecision;
    }

    /**
     * set the originating ACL's ID
     */
    void setOriginatingAcl(String id) {
        m_OriginalAclMadeThisDecision = id;
    }

    Element createElement(Document doc) {
        Element elem = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "decision");
        // href comes from the target XPath, not from the target node. A cloned decision has no
        // XPath until setTargetNodeXPath is called on it.
        elem.setAttribute("permission", getPermission());
        elem.setAttribute("href", getTargetNodeXPath());
        ProvisionalAction[] pa = getProvisionalActions();
        // Provisional actions are written as child elements in array order, and none are written
        // when the array is null.
        if (pa != null)
            for (int i=0; i<pa.length; i++)
                elem.appendChild(pa[i].createElement(doc));
        return elem;
    }
}
