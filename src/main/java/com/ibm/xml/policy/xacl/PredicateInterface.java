/*
 * Contract for pluggable predicates: initialize receives the parsed parameters once, then evaluate
 * decides whether a request matches.
 */
package com.ibm.xml.policy.xacl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface PredicateInterface {
	
	void initialize(Parameter[] param) throws XaclException;

	boolean evaluate(AccessRequest accessReq, Node query, Parameter[] param, DOMHandler targetDocHandler,
		Element status, Object context) throws XaclException;

}
