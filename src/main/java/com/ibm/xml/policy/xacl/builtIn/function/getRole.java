/*
 * Turns the roles of the request's subject into elements named role in the XACL namespace, each
 * holding one role as its text and created in the target document. A request without a subject
 * yields an empty array rather than an error.
 */
package com.ibm.xml.policy.xacl.builtIn.function;

import com.ibm.xml.policy.xacl.AccessRequest;
import com.ibm.xml.policy.xacl.DOMHandler;
import com.ibm.xml.policy.xacl.FunctionInterface;
import com.ibm.xml.policy.xacl.Parameter;
import com.ibm.xml.policy.xacl.XaclException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class getRole implements FunctionInterface {

    public getRole() {}

    public void initialize(Parameter[] param) throws XaclException {}

    public Node[] evaluate(AccessRequest accessReq, Node query, Parameter[] param,
			   DOMHandler targetDocHandler, Element status, Object context) throws XaclException {
	String[] role;
	if (accessReq.getSubject() != null) {
	    role = accessReq.getSubject().getRoles();
	} else {
	    role = new String[0];
	}
	
	// One element per role, in the order getRoles returns them.
	Element[] elem = new Element[role.length];

	for (int i = 0; i < role.length; i++) {
	    elem[i] = targetDocHandler.getDocument().createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "role");
	    elem[i].appendChild(targetDocHandler.getDocument().createTextNode(role[i]));
	}
	return elem;
    }

    /**
     * Roles are only available as DOM elements, so the string-based evaluation always throws
     * UNSUPPORTED_FUNCTION.
     */
    public String evaluate(AccessRequest accessReq, String query, Parameter[] param,
			   String uri, String local, String qname, Attributes atts) throws XaclException {
	throw new XaclException(XaclException.UNSUPPORTED_FUNCTION, "getRole");
    }
}
