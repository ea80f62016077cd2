/*
 * Represents one provisional action taken from an action element. It records the name, timing,
 * parameter elements and the id of the owning action's ACL. It also loads the
 * ProvisionalActionInterface implementation named by the name attribute, falling back to the
 * built-in provisional action package. execute delegates to that implementation, and createElement
 * writes the action back out with its parameters.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProvisionalAction {

	private final String m_Name;
	private final String m_Timing;
	private final ProvisionalActionInterface m_PAI;
	private final Parameter[] m_Parameter;
	private final String m_OriginatingAclID;

	ProvisionalAction(Element elem, Action action) throws XaclException {
		m_Name = elem.getAttribute("name");
		m_Timing = elem.getAttribute("timing");
		m_OriginatingAclID = action.getAcl().getID();

		Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "parameter");
		int size = vec.size();
		// No parameter children leaves the array null, which getParameters returns and
		// createElement skips.
		if (size > 0) {
			m_Parameter = new Parameter[size];
			for (int i = 0; i < size; i++) {
				m_Parameter[i] = new Parameter((Element)vec.elementAt(i));
			}
		}
		else m_Parameter = null;
	
		Object obj;
		try {
			obj = Class.forName(m_Name).newInstance();
		}
		catch (Exception e) {			
			try {
				String type = new StringBuffer().
					append("com.ibm.xml.policy.xacl.builtIn.provisional_action.").append(m_Name).toString();
				obj = Class.forName(type).newInstance();
			} catch(Exception ee) {
				obj = null;
			}
		}

		if (obj != null) 
			m_PAI = (ProvisionalActionInterface)obj;
		else 
			m_PAI = null;
	}

	public String getOriginatingAcl() { return m_OriginatingAclID; }
	public String getName() { return m_Name; }
	public String getTiming() { return m_Timing; }
	public Parameter[] getParameters() { return m_Parameter; }
		
	boolean execute(AccessRequest accessReq, Decision decision, Parameter[] paParam,
		DOMHandler targetDOMHandler, Element status, Object context) throws XaclException {
		// The caller's paParam, not the stored parameters, go to the implementation; a name that
		// resolved to no class fails here, not at construction.
		if (m_PAI == null) throw new XaclException(XaclException.UNSUPPORTED_PROVISIONAL_ACTION, "during evaluating "+m_Name);
		return m_PAI.execute(accessReq, decision, paParam, targetDOMHandler, status, context);
	}
	
	Element createElement(Document doc) {
		Element elem = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "provisional_action");
		elem.setAttribute("name", m_Name);
		elem.setAttribute("timing", m_Timing);
		
		if (m_Parameter != null) {
			for (int i = 0; i < m_Parameter.length; i++) {
				// A deep importNode is used because a parameter element may belong to a document
				// other than doc.
				elem.appendChild(doc.importNode(m_Parameter[i].getElement(), true));
			}
		} 
		return elem;
	}

}
