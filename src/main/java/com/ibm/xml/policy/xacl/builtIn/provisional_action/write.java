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

/**
 * Writes a value to the node selected by an XPath expression.
 * The first parameter gives the XPath, the second one the value.
 */
public class write implements ProvisionalActionInterface {
    /**
     * Provisional action taking two parameters. The first is an XPath naming one node, and the
     * second supplies the text the handler writes there.
     */
    public boolean execute(AccessRequest accessReq, Decision decision, Parameter[] param, DOMHandler targetDocHandler, Element status, Object context)
    throws XaclException {
	if (param == null) {
	    throw new XaclException(XaclException.PROVISIONAL_ACTION_ERROR,
				    "during executing a write provisional action (No paramter)");
        }
        if (param.length != 2) {
            throw new XaclException(XaclException.PROVISIONAL_ACTION_ERROR,
                                    "during executing a write provisional action (The number of parameters must be 2)");
        }
        // get the xpath of a node in the control document which will be updated
        Node[] node = param[0].evaluate(accessReq, decision.getTargetNode(), targetDocHandler, status, context);
        String xpath = Util.getText(node);
        NodeList nl=null;

        try {
            // Context is the decision's target node, and prefixes resolve against the first
            // parameter's element.
            nl = XPathAPI.selectNodeList(decision.getTargetNode(), xpath, param[0].getElement());
        }
        catch(Exception e) {
            throw new XaclException(XaclException.NODE_NOT_FOUND, "while identifying the target node of a write provisional action (" + xpath +")");
        }

        if (nl == null) {
            throw new XaclException(XaclException.NODE_NOT_FOUND, "when identifying the target node of a write provisional action (" + xpath + ")");
        }

        // Exactly one match is required. Zero or several give code 202 before the value is even
        // evaluated.
        if (nl.getLength() != 1) {
            throw new XaclException(XaclException.NODE_IS_NOT_UNIQUE, "when identifying the target node of a write provisional action (" + xpath + ")");
        }

        // get the value which will be set to the node in the control document
        node = param[1].evaluate(accessReq, decision.getTargetNode(), targetDocHandler, status, context);
        // Only the text of the second parameter's nodes is passed on, not the nodes themselves.
        String value = Util.getText(node);
        // There is no node-type check, so any single selected node is handed to the handler.
        targetDocHandler.write(nl.item(0), value);

        return true;
    }
}
