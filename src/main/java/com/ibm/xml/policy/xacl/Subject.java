/*
 * Holds the uid, roles and groups of a subject element; the requestor returned by an access
 * request is of the same type. matching tests this ACL subject against that requestor. Each
 * present part must match, with roles and groups able to match through a hierarchy. Which
 * hierarchy directions are allowed comes from the Property's RH and GH propagation settings for
 * the requested action and this ACL's permission. createElement serializes the parts back into a
 * subject element.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Subject {

	private final Acl m_Acl;
	private final String m_Uid;
	private final String[] m_Role;
	private final String[] m_Group;

	Subject(Element elem, Acl acl) throws XaclException {
		m_Acl = acl; 

		// getElementsByTagNameNS searches all descendants; only the first uid counts, while every
		// role and group element is collected.
		NodeList nl = elem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "uid");
		int size = nl.getLength();
		if (size > 0) m_Uid = Util.getTextNodeValue((Element)nl.item(0));
		else m_Uid = null;

		nl = elem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "role");
		size = nl.getLength();
		if (size > 0) {
			m_Role = new String[size];
			for (int i = 0; i < size; i++) 
				m_Role[i] = Util.getTextNodeValue((Element)nl.item(i));
		} else m_Role = null;

		nl = elem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "group");
		size = nl.getLength();
		if (size > 0) {
			m_Group = new String[size];
			for (int i = 0; i < size; i++)
				m_Group[i] = Util.getTextNodeValue((Element)nl.item(i));
		} else m_Group = null;
	}

	public String getUid() { return m_Uid; }
	public String[] getRoles() { return m_Role; }
	public String[] getGroups() { return m_Group; }

	boolean matching(AccessRequest accessReq, Hierarchy roleHierarchy, Hierarchy groupHierarchy) throws XaclException {

		Subject requestor = accessReq.getSubject();
		Property property = m_Acl.getRule().getXacl().getPolicy().getProperty();

		// If this ACL defines no action with the request's action name, the subject cannot match.
		Action action = m_Acl.getAction(accessReq.getAction().getName());
		if (action == null) {
			return false;
		}
		String permission = action.getPermission();
	
		// Each present part is an added condition and an absent (null) part imposes none. So a
		// subject with no uid, role or group matches any request, even one with no requestor, once
		// the action is found.
		if (m_Uid != null) {
			if (requestor == null) {
				return false;
			}
			if (requestor.getUid() == null) {
				return false;
			}
			if (!m_Uid.equals(requestor.getUid())) {
				return false;
			}
		}

		if (m_Role != null) {
			if (requestor == null) {
				return false;
			}
			String[] q_role = requestor.getRoles();
			if (q_role == null) {
				return false;
			}
			int check = 0;
			String dpp = property.getPolicyDefinition(accessReq.getAction().getName()).getPropagationPolicyAlongRH("downward", permission);
			String upp = property.getPolicyDefinition(accessReq.getAction().getName()).getPropagationPolicyAlongRH("upward", permission);
			// check counts the ACL roles that some requestor role matches, breaking after the first
			// hit. It must equal the number of ACL roles, so with ACL {a,b} and requestor {a,b}
			// check is 2, but requestor {a} gives 1 and fails.
			for (int j = 0; j < m_Role.length; j++) {
				for (int i = 0; i < q_role.length; i++) {
					if (roleHierarchy == null) {
						if (q_role[i].equals(m_Role[j])) {
							check++;
							break;
						}
					}
					else {
						if (q_role[i].equals(m_Role[j])) {
							check++;
							break;
						}
						// With a hierarchy, downward precedence accepts when isAncestorOrEqual(ACL
						// role, requestor role) holds, and upward precedence when the arguments
						// are swapped. Without a hierarchy only exact string equality counts and
						// the propagation settings play no part.
						if (dpp.equals("precedence")) {
							if (roleHierarchy.isAncestorOrEqual(m_Role[j], q_role[i])) {
								check++;
								break;
							}
						}
						if (upp.equals("precedence")) {
							if (roleHierarchy.isAncestorOrEqual(q_role[i], m_Role[j])) {
								check++;
								break;
							}
						}						
					}
				}
			}
			if (!(check == m_Role.length)) {
				return false;
			}
		}

		if (m_Group != null) {
			if (requestor == null) {
				return false;
			}
			String[] q_group = requestor.getGroups();
			if (q_group == null) {
				return false;
			}
			int check = 0;
			String dpp = property.getPolicyDefinition(accessReq.getAction().getName()).getPropagationPolicyAlongGH("downward", permission);
			String upp = property.getPolicyDefinition(accessReq.getAction().getName()).getPropagationPolicyAlongGH("upward", permission);
			// Groups follow the same counting rule as roles, using GH settings and groupHierarchy.
			// One requestor group can satisfy several ACL entries, so with ACL groups {g,g} a
			// requestor holding only g gives check 2 and passes.
			for (int j = 0; j < m_Group.length; j++) {
				for (int i = 0; i < q_group.length; i++) {
					if (groupHierarchy == null) {
						if (q_group[i].equals(m_Group[j])) {
							check++;
							break;
						}
					}
					else {
						if (q_group[i].equals(m_Group[j])) {
							check++;
							break;
						}
						if (dpp.equals("precedence")) {
							if (groupHierarchy.isAncestorOrEqual(m_Group[j], q_group[i])) {
								check++;
								break;
							}
						}
						if (upp.equals("precedence")) {
							if (groupHierarchy.isAncestorOrEqual(q_group[i], m_Group[j])) {
								check++;
								break;
							}
						}						
					}
				}
			}
			if (!(check == m_Group.length)) {
				return false;
			}
			else return true;
		}
		return true;
	}

	Element createElement(Document doc) {
		Element elem = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "subject");

		// A subject with no uid, roles or groups serializes to null, so callers must handle a
		// missing subject element; otherwise children are written uid first, then roles, then
		// groups.
		if (m_Uid == null && m_Role == null && m_Group == null) return null;
		else {
			if (m_Uid != null) {
				Element uid = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "uid");
				Text text = doc.createTextNode(m_Uid);
				uid.appendChild(text);
				if (uid != null) elem.appendChild(uid);
			}
			if (m_Role != null) {
				for (int i = 0; i < m_Role.length; i++) {
					Element role = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "role");
					Text text = doc.createTextNode(m_Role[i]);
					role.appendChild(text);
					if (role != null) elem.appendChild(role);
				}
			}
			if (m_Group != null) {
				for (int i = 0; i < m_Group.length; i++) {
					Element group = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "group");
					Text text = doc.createTextNode(m_Group[i]);
					group.appendChild(text);
					if (group != null) elem.appendChild(group);
				}
			}
			return elem;
		}
	}
}
