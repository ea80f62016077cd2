/*
 * Evaluates the first parameter to an XPath string and runs it against the query node, resolving
 * namespace prefixes from that parameter's element. Exactly one node must match: none gives
 * NODE_NOT_FOUND and several give NODE_IS_NOT_UNIQUE. A matched element yields its direct
 * text-node children; any other node is returned itself after its value is set to its text.
 */
package com.ibm.xml.policy.xacl.builtIn.function;

import com.ibm.xml.policy.util.Util;
import com.ibm.xml.policy.xacl.AccessRequest;
import com.ibm.xml.policy.xacl.DOMHandler;
import com.ibm.xml.policy.xacl.FunctionInterface;
import com.ibm.xml.policy.xacl.Parameter;
import com.ibm.xml.policy.xacl.XaclException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

public class getValue implements FunctionInterface {

    public getValue() {}

    public void initialize(Parameter[] param) throws XaclException {}

    public Node[] evaluate(AccessRequest accessReq, Node query, Parameter[] param,
			   DOMHandler targetDocHandler, Element status, Object context) throws XaclException {

	if (param == null) {
	    throw new XaclException(XaclException.PARAMETER_NOT_FOUND, "during evaluating getValue function");
	}
	// Only param[0] is read; any further parameters are ignored.
	if (param.length == 0) {
	    throw new XaclException(XaclException.PARAMETER_NOT_FOUND, "during evaluating getValue function");
	}

	Node[] nodes = (param[0]).evaluate(accessReq, query, targetDocHandler, status, context);
	String xpath = Util.getText(nodes);
	NodeList nodeList;
	try {
	    // Any XPath failure, such as a syntax error, is reported as NODE_NOT_FOUND rather than
	    // passed on.
	    nodeList = XPathAPI.selectNodeList(query, xpath, (param[0]).getElement());
	} catch (Exception e) {
	    throw new XaclException(XaclException.NODE_NOT_FOUND, "while evaluating getValue function (" + xpath + ")");
	}

	if (nodeList.getLength() == 0) {
	    throw new XaclException(XaclException.NODE_NOT_FOUND, "during evaluating geValue function (" + xpath + ")");
	} else if (nodeList.getLength() != 1) {
	    throw new XaclException(XaclException.NODE_IS_NOT_UNIQUE, "during evaluating getValue function (" + xpath + ")");
	}

	// a matched node
	if (nodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
	    Node[] node;
	    int size = 0;
	    nodeList = nodeList.item(0).getChildNodes();
	    // Two passes: the first counts text children to size the array, the second fills it, so
	    // children text, comment, text give an array of two; text inside nested elements is not
	    // taken.
	    for (int i = 0; i < nodeList.getLength(); i++) {
		if (nodeList.item(i).getNodeType() == Node.TEXT_NODE) {
		    size++;
		}
	    }
	    node = new Node[size];
	    for (int i = 0, j = 0; i < nodeList.getLength(); i++) {
		if (nodeList.item(i).getNodeType() == Node.TEXT_NODE) {
		    node[j] = nodeList.item(i);
		    j++;
		}
	    }
	    return node;
	} else {
	    Node[] node = new Node[1];
	    node[0] = nodeList.item(0);
	    String text = Util.getText(node);
	    // The matched node itself, not a copy, gets its value overwritten with the text from
	    // Util.getText and is returned.
	    node[0].setNodeValue(text);
	    return node;
	}
    }

    public String evaluate(AccessRequest accessReq, String query, Parameter[] param,
			   String uri, String local, String qname, Attributes atts) throws XaclException {
	throw new XaclException(XaclException.UNSUPPORTED_FUNCTION, "getValue");
    }
}
