/*
 * Runs the create provisional action. The first parameter is evaluated to text, and that text is
 * used as an XPath from the decision's target node that must select exactly one element. The
 * second parameter's nodes are then passed with that element to the document handler's create. The
 * parameter count is checked before anything is evaluated, and each failed step throws an
 * XaclException whose code tells which step failed.
 */
package com.ibm.xml.policy.xacl.builtIn.provisional_action;

import com.ibm.xml.policy.util.Util;
import com.ibm.xml.policy.xacl.AccessRequest;
import com.ibm.xml.policy.xacl.DOMHandler;
import com.ibm.xml.policy.xacl.Decision;
import com.ibm.xml.policy.xacl.Parameter;
import com.ibm.xml.policy.xacl.ProvisionalActionInterface;
import com.ibm.xml.policy.xacl.XaclException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class create implements ProvisionalActionInterface {

    public boolean execute(AccessRequest accessReq, Decision decision, Parameter[] param, DOMHandler targetDocHandler, Element status, Object context)
        throws XaclException {

	if (param == null) {
	    throw new XaclException(XaclException.PROVISIONAL_ACTION_ERROR,
				    "during executing a create provisional action (No paramter)");
        }

        if (param.length != 2) {
            throw new XaclException(XaclException.PROVISIONAL_ACTION_ERROR,
                                    "during executing a create provisional action (The number of parameters must be 2)");
        }

        Node[] node = param[0].evaluate(accessReq, decision.getTargetNode(), targetDocHandler, status, context);
        String xpath = Util.getText(node);
        NodeList nl = null;
        try {
            // The parameter's own element is the namespace node, so prefixes in the expression
            // resolve against the policy's declarations. Any selection error, such as a malformed
            // expression, becomes NODE_NOT_FOUND.
            nl = XPathAPI.selectNodeList(decision.getTargetNode(), xpath, param[0].getElement());
        }
        catch(Exception e) {
            throw new XaclException(XaclException.NODE_NOT_FOUND, "while identifying the target node of a create provisional action (" + xpath +
            ")");
        }

        if (nl == null) {
            throw new XaclException(XaclException.NODE_NOT_FOUND, "when identifying the target node of a create provisional action (" + xpath + ")");
        }

        // An empty match also lands here: zero nodes reports NODE_IS_NOT_UNIQUE, not
        // NODE_NOT_FOUND, and so do two nodes.
        if (nl.getLength() != 1) {
            throw new XaclException(XaclException.NODE_IS_NOT_UNIQUE, "when identifying the target node of a create provisional action (" + xpath + ")");
        }

        // A single attribute or text match is rejected, because create needs an element to add to.
        if (nl.item(0).getNodeType() != Node.ELEMENT_NODE) {
            throw new XaclException(XaclException.PROVISIONAL_ACTION_ERROR,
                                    "when identifying the target node of a create provisional action (" + xpath + "). It is not an element.");
        }

        // The second parameter is evaluated only after the target element has passed every check.
        node = param[1].evaluate(accessReq, decision.getTargetNode(), targetDocHandler, status, context);
        targetDocHandler.create(nl.item(0), node);

        return  true;
    }
}
