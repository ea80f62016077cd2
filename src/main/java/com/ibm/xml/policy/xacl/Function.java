/*
 * Turns a function element into a callable implementation. The name attribute is loaded as a
 * class, first as given and then under the built-in function package, and instantiated with its
 * no-argument constructor. Parameter children in the xacl namespace are parsed and passed once to
 * initialize. evaluate delegates with those same parameters; a failed load is reported only then,
 * as UNSUPPORTED_FUNCTION.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Function {
  
  private final String m_Name;
  private final Parameter[] m_Parameter;
  private final FunctionInterface m_Function;
  
  Function(Element elem) throws XaclException {
    m_Name = elem.getAttribute("name");
    Object obj;
    try {
      // Any exception here, not only a missing class, triggers the fallback lookup.
      obj = Class.forName(m_Name).newInstance();
    } catch (Exception e) {
      try {
	final String name = "com.ibm.xml.policy.xacl.builtIn.function." + m_Name;
	obj = Class.forName(name).newInstance();
      } catch (Exception ee) {
	obj = null;
      }
    }

    if (obj != null) {
      m_Function = (FunctionInterface)obj;
    }
    else {
      m_Function = null;
    }

    Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "parameter");
    final int size = vec.size();
    if (size > 0) {
      m_Parameter = new Parameter[size];
      for (int i = 0; i < size; i++) {
	m_Parameter[i] = new Parameter((Element)vec.elementAt(i));
      }
    } else {
      // With no parameter children, the implementation receives null rather than an empty array.
      m_Parameter = null;
    }
    // an unavailable function is reported when it is evaluated
    if (m_Function != null) {
      m_Function.initialize(m_Parameter);
    }
  }

  Node[] evaluate(AccessRequest accessReq,
		  Node query,
		  DOMHandler targetDocHandler,
		  Element status,
		  Object context)
    throws XaclException {
    if (m_Function == null) {
      throw new XaclException(XaclException.UNSUPPORTED_FUNCTION, "Function " + m_Name);
    }
    return m_Function.evaluate(accessReq, query, m_Parameter, targetDocHandler, status, context);
  }
}
