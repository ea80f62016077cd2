/*
 * Returns the value of one attribute of the query node as a single new text node of the target
 * document; an attribute query is searched through its owner element. Parameters are evaluated and
 * flattened to text, giving either a local name alone or a namespace URI followed by a local name.
 */
package com.ibm.xml.policy.xacl.builtIn.function;

import com.ibm.xml.policy.util.Util;
import com.ibm.xml.policy.xacl.AccessRequest;
import com.ibm.xml.policy.xacl.DOMHandler;
import com.ibm.xml.policy.xacl.FunctionInterface;
import com.ibm.xml.policy.xacl.Parameter;
import com.ibm.xml.policy.xacl.XaclException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class getAttribute implements FunctionInterface {

    public getAttribute() {}

    public void initialize(Parameter[] param) throws XaclException {}

    public Node[] evaluate(AccessRequest accessReq, Node query, Parameter[] param,
			   DOMHandler targetDocHandler, Element status, Object context) throws XaclException {

	if (param == null) {
	    throw new XaclException(XaclException.PARAMETER_NOT_FOUND, "during evaluating getAttribute function");
	}
	if (param.length == 0) {
	    throw new XaclException(XaclException.PARAMETER_NOT_FOUND, "during evaluating getAttribute function");
	}
	// Null or empty parameters count as a missing parameter, but three or more are a function
	// error.
	if (param.length != 1 && param.length != 2) {
	    throw new XaclException(XaclException.FUNCTION_ERROR, "during evaluating getAttribute function");
	}
	
	Node[] nodes;
	String uri = null;
	String local = null;
	Attr attr = null;

	if (param.length == 1) {
	    nodes = (param[0]).evaluate(accessReq, query, targetDocHandler, status, context);
	    local = Util.getText(nodes);

	    // A query that is neither an element nor an attribute leaves attr null and ends in
	    // NODE_NOT_FOUND below.
	    if (query.getNodeType() == Node.ELEMENT_NODE) {
		attr = ((Element) query).getAttributeNode(local);
	    } else if (query.getNodeType() == Node.ATTRIBUTE_NODE) {
		attr = ((Attr) query).getOwnerElement().getAttributeNode(local);
	    }
	}

	if (param.length == 2) {
	    nodes = (param[0]).evaluate(accessReq, query, targetDocHandler, status, context);
	    uri = Util.getText(nodes);

	    nodes = (param[1]).evaluate(accessReq, query, targetDocHandler, status, context);
	    local = Util.getText(nodes);

	    // For example ("urn:x", "id") looks up id in that namespace, while the one-parameter path
	    // matches by name through getAttributeNode.
	    if (query.getNodeType() == Node.ELEMENT_NODE) {
		attr = ((Element) query).getAttributeNodeNS(uri, local);
	    } else if (query.getNodeType() == Node.ATTRIBUTE_NODE) {
		attr = ((Attr) query).getOwnerElement().getAttributeNodeNS(uri, local);
	    }
	}

	if (attr != null) {
	    Node[] node = new Node[1];
	    node[0] = targetDocHandler.getDocument().createTextNode(attr.getValue());
	    return node;
	} else {
	    // uri stays null on the one-parameter path, which picks the shorter message.
	    if (uri == null) {
		throw new XaclException(XaclException.NODE_NOT_FOUND, "getAttribute(" + local + ")");
	    } else {
		throw new XaclException(XaclException.NODE_NOT_FOUND, "getAttribute(" + uri + ", " + local + ")");
	    }
	}
    }
}
