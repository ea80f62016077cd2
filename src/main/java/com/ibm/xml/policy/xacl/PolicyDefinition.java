/*
 * Holds, for one action, a propagation setting for each of three hierarchies (OH, RH, GH) and each
 * direction/permission pair, plus a conflict-resolution name and a default decision. The
 * constructor seeds built-in values chosen by action name. Override then replaces any of them with
 * values read from a policy definition element. The getters hand the stored strings back to
 * callers such as Subject, which reads the RH and GH settings while matching roles and groups.
 */
package com.ibm.xml.policy.xacl;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PolicyDefinition {

	private PropagationPolicy m_PPAlongOH;
	private PropagationPolicy m_PPAlongRH;
	private PropagationPolicy m_PPAlongGH;
	private String m_ConflictResolution;
	private String m_Default;

	PolicyDefinition(String action) {

		m_PPAlongOH = new PropagationPolicy();
		m_PPAlongRH = new PropagationPolicy();
		m_PPAlongGH = new PropagationPolicy();

		// read and write share one preset: downward grant and deny along OH are no_override, RH
		// propagates grants upward with precedence, GH propagates grants downward with precedence,
		// and every other slot is no.
		if (action.equals("read") || action.equals("write")) {
			m_PPAlongOH.m_DownwardGrant = "no_override";
			m_PPAlongOH.m_DownwardDeny = "no_override";
			m_PPAlongOH.m_UpwardGrant = "no";
			m_PPAlongOH.m_UpwardDeny = "no";
			m_PPAlongRH.m_DownwardGrant = "no";
			m_PPAlongRH.m_DownwardDeny = "no";
			m_PPAlongRH.m_UpwardGrant = "precedence";
			m_PPAlongRH.m_UpwardDeny = "no";
			m_PPAlongGH.m_DownwardGrant = "precedence";
			m_PPAlongGH.m_DownwardDeny = "no";
			m_PPAlongGH.m_UpwardGrant = "no";
			m_PPAlongGH.m_UpwardDeny = "no";
			m_ConflictResolution = "dtp";
			m_Default = "deny";			
		} else if (action.equals("create")) {
			m_PPAlongOH.m_DownwardGrant = "no";
			m_PPAlongOH.m_DownwardDeny = "no";
			m_PPAlongOH.m_UpwardGrant = "no";
			m_PPAlongOH.m_UpwardDeny = "no";
			m_PPAlongRH.m_DownwardGrant = "no";
			m_PPAlongRH.m_DownwardDeny = "no";
			m_PPAlongRH.m_UpwardGrant = "precedence";
			m_PPAlongRH.m_UpwardDeny = "no";
			m_PPAlongGH.m_DownwardGrant = "precedence";
			m_PPAlongGH.m_DownwardDeny = "no";
			m_PPAlongGH.m_UpwardGrant = "no";
			m_PPAlongGH.m_UpwardDeny = "no";
			m_ConflictResolution = "dtp";
			m_Default = "deny";			
		} else if (action.equals("delete")) {
			m_PPAlongOH.m_DownwardGrant = "no";
			m_PPAlongOH.m_DownwardDeny = "no";
			m_PPAlongOH.m_UpwardGrant = "no";
			m_PPAlongOH.m_UpwardDeny = "override";
			m_PPAlongRH.m_DownwardGrant = "no";
			m_PPAlongRH.m_DownwardDeny = "no";
			m_PPAlongRH.m_UpwardGrant = "precedence";
			m_PPAlongRH.m_UpwardDeny = "no";
			m_PPAlongGH.m_DownwardGrant = "precedence";
			m_PPAlongGH.m_DownwardDeny = "no";
			m_PPAlongGH.m_UpwardGrant = "no";
			m_PPAlongGH.m_UpwardDeny = "no";
			m_ConflictResolution = "dtp";
			m_Default = "deny";			
		} else {
			m_PPAlongOH.m_DownwardGrant = "no";
			m_PPAlongOH.m_DownwardDeny = "no";
			m_PPAlongOH.m_UpwardGrant = "no";
			m_PPAlongOH.m_UpwardDeny = "no";
			m_PPAlongRH.m_DownwardGrant = "no";
			m_PPAlongRH.m_DownwardDeny = "no";
			m_PPAlongRH.m_UpwardGrant = "no";
			m_PPAlongRH.m_UpwardDeny = "no";
			m_PPAlongGH.m_DownwardGrant = "no";
			m_PPAlongGH.m_DownwardDeny = "no";
			m_PPAlongGH.m_UpwardGrant = "no";
			m_PPAlongGH.m_UpwardDeny = "no";
			m_ConflictResolution = "dtp";
			m_Default = "deny";
		}
	}

	/**
	 * Settings are looked up by element name anywhere beneath the given element, not only among
	 * direct children. Propagation entries are merged slot by slot through Import, so slots absent
	 * from the element keep their preset values. For conflict_resolution and default only the
	 * first match counts, and its name attribute replaces the stored value; with no such element
	 * the old value stays. DOM getAttribute returns an empty string for a missing attribute, so an
	 * element without name sets the value to empty.
	 */
	void Override(Element policyDefinitionElem) throws XaclException {
		NodeList nl = policyDefinitionElem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "propagation_along_oh");
		if (m_PPAlongOH == null) m_PPAlongOH = new PropagationPolicy(nl);
		else m_PPAlongOH.Import(nl);

		nl = policyDefinitionElem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "propagation_along_rh");
		if (m_PPAlongRH == null) m_PPAlongRH = new PropagationPolicy(nl);
		else m_PPAlongRH.Import(nl);

		nl = policyDefinitionElem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "propagation_along_gh");
		if (m_PPAlongGH == null) m_PPAlongGH = new PropagationPolicy(nl);
		else m_PPAlongGH.Import(nl);

		nl = policyDefinitionElem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "conflict_resolution");
		Element elem;
		if (nl.getLength() != 0) {
			elem = (Element)nl.item(0);
			m_ConflictResolution = elem.getAttribute("name");
		}
		
		nl = policyDefinitionElem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "default");
		if (nl.getLength() != 0) {
			elem = (Element)nl.item(0);
			m_Default = elem.getAttribute("name");
		}		
	}

	/**
	 * direction is downward or upward and permission is grant or deny; any other pair yields null
	 * from PropagationPolicy.
	 */
	String getPropagationPolicyAlongOH(String direction, String permission) {
		return m_PPAlongOH.getPropagationPolicy(direction, permission);
	}

	String getPropagationPolicyAlongRH(String direction, String permission) {
		return m_PPAlongRH.getPropagationPolicy(direction, permission);
	}

	String getPropagationPolicyAlongGH(String direction, String permission) {
		return m_PPAlongGH.getPropagationPolicy(direction, permission);
	}

	String getConflictResolutionPolicy() {
		return m_ConflictResolution;
	}

	String getDefaultPolicy() {
		return m_Default;
	}

}
