/*
 * Contract for pluggable provisional actions run with the request, decision and parameters.
 */
package com.ibm.xml.policy.xacl;

import org.w3c.dom.Element;

public interface ProvisionalActionInterface {
	
	boolean execute(AccessRequest accessReq, Decision decision, Parameter[] paParam,
		DOMHandler targetDOMHandler, Element status, Object context) throws XaclException;

}
