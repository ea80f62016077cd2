/*
 * Runs the delete provisional action. Its single parameter is evaluated to text and used as an
 * XPath from the decision's target node. Exactly one matching node is then removed through the
 * document handler. Bad parameters and failed lookups throw XaclException, and a successful delete
 * returns true.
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

public class delete implements ProvisionalActionInterface {

    public boolean execute(AccessRequest accessReq, Decision decision, Parameter[] param, DOMHandler targetDocHandler, Element status, Object context)
        throws XaclException {

        if (param == null) {
            throw new XaclException(XaclException.PROVISIONAL_ACTION_ERROR,
                                    "during executing a delete provisional action (No parameter)");
        }

        // Delete takes exactly one parameter; a second one, such as a value, is rejected rather
        // than ignored.
        if (param.length != 1) {
            throw new XaclException(XaclException.PROVISIONAL_ACTION_ERROR,
                                    "during executing a delete provisional action (The number of parameters must be 1)");
        }

        // get a NodeList
        Node[] node = param[0].evaluate(accessReq, decision.getTargetNode(), targetDocHandler, status, context);
        String xpath = Util.getText(node);
        NodeList nl = null;
        try {
            // The parameter's element resolves namespace prefixes in the expression, and any
            // selection error is reported as NODE_NOT_FOUND.
            nl = XPathAPI.selectNodeList(decision.getTargetNode(), xpath, param[0].getElement());
        }
        catch(Exception e) {
            throw new XaclException(XaclException.NODE_NOT_FOUND, "while identifying the target node of a delete provisional action (" + xpath +
            ")");
        }

        if (nl == null) {
            throw new XaclException(XaclException.NODE_NOT_FOUND, "when identifying the target node of a delete provisional action (" + xpath + ")");
        }

        // Both zero and several matches fail here, so delete never removes more than one node per
        // call.
        if (nl.getLength() != 1) {
            throw new XaclException(XaclException.NODE_IS_NOT_UNIQUE, "when identifying the target node of a delete provisional action (" + xpath + ")");
        }

        // Unlike create, the node type is not checked, so a single attribute or text node is
        // passed to the handler too.
        targetDocHandler.delete(nl.item(0));
        return  true;
    }
}
