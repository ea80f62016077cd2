/*
 * Supplies the current time as formatted by XaclDateFormat.getCurrentTime, either wrapped in one
 * new text node of the target document or as a plain string; parameters, query and request are
 * ignored by both forms.
 */
package com.ibm.xml.policy.xacl.builtIn.function;

import com.ibm.xml.policy.xacl.AccessRequest;
import com.ibm.xml.policy.xacl.DOMHandler;
import com.ibm.xml.policy.xacl.FunctionInterface;
import com.ibm.xml.policy.xacl.Parameter;
import com.ibm.xml.policy.xacl.XaclDateFormat;
import com.ibm.xml.policy.xacl.XaclException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class getDate implements FunctionInterface {

    public getDate() {}

    public void initialize(Parameter[] param) throws XaclException {}

    public Node[] evaluate(AccessRequest accessReq, Node query, Parameter[] param,
			   DOMHandler targetDocHandler, Element status, Object context) throws XaclException {
	String time = XaclDateFormat.getCurrentTime();
	Node[] node = new Node[1];
	node[0] = targetDocHandler.getDocument().createTextNode(time);
	return node;
    }

    /**
     * The string form needs no document, so unlike getRole and getValue this function also works
     * in string-based evaluation.
     */
    public String evaluate(AccessRequest accessReq, String query, Parameter[] param,
			   String uri, String local, String qname, Attributes atts) throws XaclException {
	return XaclDateFormat.getCurrentTime();
    }
}
