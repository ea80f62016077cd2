/*
 * Returns the user id of the request's subject, as one new text node of the target document or as
 * a plain string. Both forms substitute the empty string when the request has no subject, so a
 * caller cannot tell a missing subject from an empty id.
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

public class getUid implements FunctionInterface {

    public getUid() {}

    public void initialize(Parameter[] param) throws XaclException {}

    public Node[] evaluate(AccessRequest accessReq, Node query, Parameter[] param,
			   DOMHandler targetDocHandler, Element status, Object context) throws XaclException {

	Node[] node = new Node[1];

	String uid;
	if (accessReq.getSubject() != null) {
	    uid = accessReq.getSubject().getUid();
	} else {
	    uid = "";
	}
	node[0] = targetDocHandler.getDocument().createTextNode(uid);
	return node;
    }

    /**
     * Repeats the DOM variant's subject check, so both evaluation paths give the same id.
     */
    public String evaluate(AccessRequest accessReq, String query, Parameter[] param,
			   String uri, String local, String qname, Attributes atts) throws XaclException {
	String uid;
	if (accessReq.getSubject() != null) {
	    uid = accessReq.getSubject().getUid();
	} else {
	    uid = "";
	}
	return uid;
    }
}
