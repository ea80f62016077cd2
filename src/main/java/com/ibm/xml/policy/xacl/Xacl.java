package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One xacl element of the policy, holding its id, precedence, the href of each object element, and
 * its rules.
 */
class Xacl
{
    /** This is a global variable for holding XACL's policy. */
    private final Policy m_Policy;

    /** This is a global variable for holding rules in the XACL element. */
    private final Rule[] m_Rule;

    /** This is a global variable for holding the ID of XACL. */
    private final String m_Id;

    /** This is a global variable for holding the precedence value of this XACL. */
    private final short m_Precedence;

    /** This is a global variable for holding object elements in this XACL. */
    private final Vector m_ObjectVector;

    /** This is a global variable for holding href attribute values in each object element. */
    private final String[] m_ObjectHref;


    /**
     * A precedence that is not a number in the range -32768..32767 makes the Short constructor
     * throw NumberFormatException, which is not wrapped in XaclException.
     */
    Xacl
        (Element elem, Policy policy) throws XaclException
    {
        // Get policy
        m_Policy = policy;

        // Get ID
        m_Id = elem.getAttribute("id");

        // Get precedence value
        if(elem.getAttribute("precedence") == null ||
           (elem.getAttribute("precedence").equals(""))) {
            // A missing or empty precedence yields 32767.
            m_Precedence = Short.MAX_VALUE;   // the least precedence value {2^15-1}
        }
        else
            m_Precedence = (new Short(elem.getAttribute("precedence"))).shortValue();

        // Get objects
        m_ObjectVector = Util.getChildElementsByTagNameNS(elem, XACLProcessor.XACL_NS_URI, "object");
        // m_ObjectHref stays parallel to m_ObjectVector: index i of both refers to the same object
        // element, and getTargetNodes relies on this. With no object elements it is empty.
        int objNum = m_ObjectVector.size();
        if(objNum > 0) {
            m_ObjectHref = new String[objNum];
            Element objectE;
            int i;
            for(i = 0; i < objNum; i++) {
		    objectE = (Element)m_ObjectVector.elementAt(i);
                    m_ObjectHref[i]= objectE.getAttribute("href");
            }
        }
        else {
            m_ObjectHref = new String[0];
        }


        // Get rules
        Vector vec = Util.getChildElementsByTagNameNS(elem, XACLProcessor.XACL_NS_URI, "rule");
        int xaclRuleNum = vec.size();
        // With no rule elements m_Rule is an empty array, so such an xacl matches nothing.
        if(xaclRuleNum > 0) {
            m_Rule = new Rule[xaclRuleNum];
    	    for(int i = 0; i < xaclRuleNum; i++) {
	    	m_Rule[i] = new Rule((Element)vec.elementAt(i), this);
    	    }
        }
        else
            m_Rule = new Rule[0];

    }

    Policy
    getPolicy()
    {
        return m_Policy;
    }

    Rule[]
    getRules()
    {
        return m_Rule;
    }

    short
    getPrecedenceValue()
    {
        return m_Precedence;
    }

    String[]
    getObjects()
    {
        return m_ObjectHref;
    }

    /**
     * This method sets, in targetNodeArray, the nodes specified in XACL.
     *
     * @return targetNodeArray An array which stores target nodes specified in XACL.
     */
    Node[]
    getTargetNodes
        (DOMHandler targetDocHandler) throws XaclException
    {
        int nodeNum = 0; // the number of target nodes
        int count = 0;   // the counter for indexing
        NodeList[] targetNodeList = new NodeList[m_ObjectHref.length];
        for(int i = 0; i < m_ObjectHref.length; i++) {
            try {
                // Each href is evaluated from the target document root, with its own object
                // element as the namespace node. Prefixes in the href therefore resolve against
                // declarations in scope at that object element in the policy.
                targetNodeList[i] = 
                  XPathAPI.selectNodeList(targetDocHandler.getDocument(), m_ObjectHref[i],
                        (Element)m_ObjectVector.elementAt(i));
            }
            catch (Exception e) {
                // Any XPath failure, including a syntax error in the href, is reported as
                // NODE_NOT_FOUND with the offending href.
                throw new XaclException(XaclException.NODE_NOT_FOUND,
                    "while importing the policy (" + m_ObjectHref[i] + ")");
            }
            for(int j = 0; j < targetNodeList[i].getLength(); j++) {
                // Only element and attribute nodes may be policy objects. The first other node,
                // such as text, aborts the whole import.
                if((targetNodeList[i].item(j).getNodeType() != Node.ELEMENT_NODE) &&
                   (targetNodeList[i].item(j).getNodeType() != Node.ATTRIBUTE_NODE)) {
                    throw new XaclException(
                        XaclException.OBJECT_IS_UNSUPPORTED,
                        "(" + m_ObjectHref[i] + ")");
                }
                // Exclude "xmlns" attribute nodes.
                if(targetNodeList[i].item(j).getNodeType() == Node.ATTRIBUTE_NODE) {
                    Attr attr  = (Attr)targetNodeList[i].item(j);
                    // Namespace declaration attributes, both the default "xmlns" and prefixed
                    // "xmlns:", are rejected as objects.
                    if(attr.getName().equals("xmlns") ||
                       attr.getName().startsWith("xmlns:")) {
                        throw new XaclException(
                            XaclException.OBJECT_IS_XMLNS,
                            "(" + m_ObjectHref[i] + ")");
                    }
                }
            }
            // if the target node is undefined
            if(targetNodeList[i] == null)
                throw new XaclException(
                    XaclException.NODE_NOT_FOUND,
                    "while importing the policy (" +
                    m_ObjectHref[i] + ")");
            // Totals are summed first so the result array is sized exactly. For example, hrefs
            // selecting 2 and 3 nodes give a length of 5, with the first object's nodes at 0-1 and
            // the second's at 2-4.
            nodeNum += targetNodeList[i].getLength();
        }

        Node[] targetNodeArray = new Node[nodeNum];
        for(int i = 0; i < m_ObjectHref.length; i++) {
            if(targetNodeList[i] != null) {
                for(int j = 0; j < targetNodeList[i].getLength(); j++) {
                    // count is the offset where the current list starts, so the lists are
                    // concatenated in href order without gaps.
                    targetNodeArray[count + j] = targetNodeList[i].item(j);
                }
                count += targetNodeList[i].getLength();
            }
        }
        return targetNodeArray;
    }



    void
    matching
        (AccessRequest accessReq,
         Node query,
         AclList aclList,
         DOMHandler targetDocHandler,
         Element status,
         Hierarchy roleHierarchy,
         Hierarchy groupHierarchy,
         Object context,
         String searched_permission
        ) throws XaclException
    {
        final int ruleNum = m_Rule.length;
        // Rules are applied in document order, and each adds its matches to the shared aclList.
        for(int i = 0; i < ruleNum; i++) {
            m_Rule[i].matching(accessReq, query, aclList,
             targetDocHandler, status, roleHierarchy,
             groupHierarchy, context, searched_permission);
        }
    }

    void
    indexing
        (Hashtable ht,
         Document target,
         Hierarchy rh,
         Hierarchy gh)
    {
        int ruleNum = m_Rule.length;
        for(int i = 0; i < ruleNum; i++) {
            // Every rule registers itself in the same table, so the table ends up holding entries
            // from all rules of this xacl.
            m_Rule[i].indexing(ht, target, rh, gh);
        }
    }
}
