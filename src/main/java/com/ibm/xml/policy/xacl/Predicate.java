/*
 * Wraps one predicate element. Its name attribute is resolved to a PredicateInterface
 * implementation, first as a fully qualified class name and then inside the built-in predicate
 * package. Its parameter child elements become Parameter objects, which are given to the
 * implementation once at initialize and again on every evaluate.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Predicate {

	private final String m_Name;
	private final Parameter[] m_Parameter;
	private final PredicateInterface m_Predicate;

	Predicate(Element elem) throws XaclException {
		m_Name = elem.getAttribute("name");
		
		Object obj;
		// Any failure of the first lookup, missing class or failed instantiation, falls through to
		// the built-in package; if that also fails the implementation stays null.
		try {
			obj = Class.forName(m_Name).newInstance();
		}
		catch (Exception e) {			
			try {
				String name = new StringBuffer().
					append("com.ibm.xml.policy.xacl.builtIn.predicate.").append(m_Name).toString();
				obj = Class.forName(name).newInstance();
			} catch(Exception ee) {
				obj = null;
			}
		}

		if (obj != null) 
			m_Predicate = (PredicateInterface)obj;
		else 
			m_Predicate = null;

		Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "parameter");
		int size = vec.size();
		// With no parameter children the array stays null, not empty, and that null is what
		// initialize and evaluate receive.
		if (size > 0) {
			m_Parameter = new Parameter[size];
			for (int i = 0; i < size; i++) m_Parameter[i] = new Parameter((Element)vec.elementAt(i));
		}
		else m_Parameter = null;

		// an unknown predicate is reported when it is evaluated
		if (m_Predicate != null) m_Predicate.initialize(m_Parameter);
	}

	boolean evaluate(AccessRequest accessReq, Node query, DOMHandler targetDocHandler,
		Element status, Object context) throws XaclException {
		if (m_Predicate == null) throw new XaclException(XaclException.UNSUPPORTED_PREDICATE, "during evaluating "+m_Name);
		return m_Predicate.evaluate(accessReq, query, m_Parameter, targetDocHandler, status, context);
	}
}
