/*
 * Contract for pluggable functions: one-time setup with parameters, then evaluation of a query
 * node into result nodes.
 */
package com.ibm.xml.policy.xacl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface FunctionInterface {
  
  public void initialize(Parameter[] param)
    throws XaclException;

  public Node[] evaluate(AccessRequest accessReq,
			 Node query,
			 Parameter[] param,
			 DOMHandler targetDocHandler,
			 Element status,
			 Object context)
    throws XaclException;
}
