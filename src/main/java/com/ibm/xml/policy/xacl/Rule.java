/*
 * Parses a rule element into its ACL children and a precedence. It keeps an index from action name
 * to the ACLs registered for that action through putAcl. matching forwards a request only to the
 * ACLs indexed under the request's action name, while indexing visits every ACL.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Rule {

	private final String m_Id;
	private final short m_Precedence;

	private final Xacl m_Xacl;
	private final Acl[] m_Acl;
	private final Hashtable m_ActionName2Acl;

	Rule(Element elem, Xacl xacl) throws XaclException {

		m_Xacl = xacl;
		m_Id = elem.getAttribute("id");
		// A missing or empty precedence attribute takes the owning Xacl's precedence. Otherwise
		// the text is parsed as a short, so a non-numeric value or one outside -32768..32767
		// throws NumberFormatException.
		if (elem.getAttribute("precedence") == null || elem.getAttribute("precedence").equals(""))
			m_Precedence = m_Xacl.getPrecedenceValue();
		else m_Precedence = (new Short(elem.getAttribute("precedence"))).shortValue();

		Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "acl");
		int size = vec.size();
		m_Acl = new Acl[size];
		m_ActionName2Acl = new Hashtable(size);

		for (int i = 0; i < size; i++)
			m_Acl[i] = new Acl((Element)vec.elementAt(i), this);
	}

	Acl[] getAcls() {
		return m_Acl;
	}

	Xacl getXacl() {
		return m_Xacl;
	}

	short getPrecedenceValue() {
		return m_Precedence;
	}

	Vector findAcl(String ActionName) {
		return (Vector)m_ActionName2Acl.get(ActionName);
	}

	/**
	 * The first ACL for a name creates a vector sized to the rule's ACL count; adding the same ACL
	 * twice stores it twice.
	 */
	void putAcl(String ActionName, Acl acl) {
		Object obj = m_ActionName2Acl.get(ActionName);

		if (obj == null) {
			Vector vec = new Vector(m_Acl.length);
			vec.addElement(acl);
			m_ActionName2Acl.put(ActionName, vec);
		} else {
			((Vector)obj).addElement(acl);
		}
	}

	void matching(AccessRequest accessReq, Node query, AclList aclList,
		DOMHandler targetDocHandler, Element status, Hierarchy roleHierarchy, Hierarchy groupHierarchy,
		Object context, String searched_permission) throws XaclException {
		Vector vec = findAcl(accessReq.getAction().getName());
		if (vec != null) {
			for (int i = 0; i < vec.size(); i++) {
				Acl acl = (Acl)vec.elementAt(i);
				acl.matching(accessReq, query, aclList, targetDocHandler, status, 
					roleHierarchy, groupHierarchy, context, searched_permission);
			}
		}
	}

	void indexing(Hashtable requestorCacheTable, Document target,
		Hierarchy roleHierarchy, Hierarchy groupHierarchy) {
		for (int i = 0; i < m_Acl.length; i++) {
			m_Acl[i].indexing(requestorCacheTable, target, roleHierarchy, groupHierarchy);
		}
	}

}
