/*
 * Stores four propagation setting names, one per direction (downward, upward) and permission
 * (grant, deny), filled from DOM elements and read back by the same pair.
 */
package com.ibm.xml.policy.xacl;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PropagationPolicy {
	String m_DownwardGrant;
	String m_DownwardDeny;
	String m_UpwardGrant;
	String m_UpwardDeny;

	PropagationPolicy() {
	}

	PropagationPolicy(NodeList nl) throws XaclException {
		Import(nl);
	}

	/**
	 * Each element's direction and permission attributes pick a slot, and its name attribute is
	 * stored there. Elements with any other pair are skipped, and a later element for the same
	 * pair overwrites an earlier one. An empty list leaves every slot unchanged.
	 */
	void Import(NodeList nl) throws XaclException {

		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element)nl.item(i);
			String direction = elem.getAttribute("direction");
			String permission = elem.getAttribute("permission");
			if (direction.equals("downward") && permission.equals("grant")) 
				m_DownwardGrant = elem.getAttribute("name");
			else if (direction.equals("downward") && permission.equals("deny")) 
				m_DownwardDeny = elem.getAttribute("name");
			else if (direction.equals("upward") && permission.equals("grant")) 
				m_UpwardGrant = elem.getAttribute("name");
			else if (direction.equals("upward") && permission.equals("deny")) 
				m_UpwardDeny = elem.getAttribute("name");
		}
	}

	String getPropagationPolicy(String direction, String permission) {
		if (direction.equals("downward") && permission.equals("grant")) return m_DownwardGrant;
		else if (direction.equals("downward") && permission.equals("deny")) return m_DownwardDeny;
		else if (direction.equals("upward") && permission.equals("grant")) return m_UpwardGrant;
		else if (direction.equals("upward") && permission.equals("deny")) return m_UpwardDeny;
		else return null;
	}
}
