/*
 * Maps action names to PolicyDefinition objects. Presets for read, write, create and delete are
 * always installed first. Then, if a property element is given, its policy_definition elements are
 * indexed by id. Each action_definition applies the definition it names to its action, creating a
 * preset-based definition for an action not yet known.
 */
package com.ibm.xml.policy.xacl;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Property {

	private final Hashtable m_ID2PolicyDefinitionElement = new Hashtable();
	private final Hashtable m_Action2PolicyDefinition = new Hashtable();

	Property(Element elem) throws XaclException {
		m_Action2PolicyDefinition.put("read", new PolicyDefinition("read"));
		m_Action2PolicyDefinition.put("write", new PolicyDefinition("write"));
		m_Action2PolicyDefinition.put("create", new PolicyDefinition("create"));
		m_Action2PolicyDefinition.put("delete", new PolicyDefinition("delete"));
		
		if (elem != null) Import(elem);
	}

	private void Import(Element propertyElem) throws XaclException {

		// Every policy_definition is indexed before any action_definition is read, so an action
		// may refer to a definition that appears after it; a duplicate id keeps the last element.
		NodeList nl = propertyElem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "policy_definition");
		int i;
		Element elem;
		for (i = 0; i < nl.getLength(); i++) {
			elem = (Element)nl.item(i);
			m_ID2PolicyDefinitionElement.put(elem.getAttribute("id"), elem);
		}

		nl = propertyElem.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "action_definition");
		for (i = 0; i < nl.getLength(); i++) {
			elem = (Element)nl.item(i);
			String action_name = elem.getAttribute("name");
			String policy_id = elem.getAttribute("policy");
			Element pe = (Element)m_ID2PolicyDefinitionElement.get(policy_id);
			PolicyDefinition pd = (PolicyDefinition)m_Action2PolicyDefinition.get(action_name);
			if (pd == null) pd = new PolicyDefinition(action_name);
			pd.Override(pe);
			m_Action2PolicyDefinition.put(action_name, pd);
		}
	}

	PolicyDefinition getPolicyDefinition(String action) {
		return (PolicyDefinition)m_Action2PolicyDefinition.get(action);
	}

	void setPolicyDefinition(String action, PolicyDefinition pd) {
		m_Action2PolicyDefinition.put(action, pd);
	}

	
}
