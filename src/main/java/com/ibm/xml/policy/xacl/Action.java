package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
* xacl:action
* 
*/

public class Action
{
	private final Element						m_ThisElement;
	private final Acl							m_Acl;
	private final String						m_Name;
	private final String						m_Permission;
	private final Parameter[]					m_Parameter;
	private final ProvisionalAction[]			m_PAction;

	/**
	* constructor
	*
	* @param elem xacl:action
	* @param acl the instance of Acl which contains this action
	*/
	Action(Element elem, Acl acl) throws XaclException
	{
		m_Acl = acl;
		m_ThisElement = elem;
		// Name and permission are "" rather than null when the attribute is missing, as
		// getAttribute returns.
		m_Name = elem.getAttribute("name");
		m_Permission = elem.getAttribute("permission");
		{
			Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "parameter");
			int size = vec.size();
			// Left null when there are no parameter children, as getParameters documents.
			if (size > 0)
			{
				m_Parameter = new Parameter[size];
				for (int i=0; i<size; i++)
					m_Parameter[i] = new Parameter((Element)vec.elementAt(i));
			}
			else
				m_Parameter = null;
		}
		{
			Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "provisional_action");
			int size = vec.size();
			if (size > 0)
			{
				m_PAction = new ProvisionalAction[size];
				for (int i=0; i<size; i++)
					m_PAction[i] = new ProvisionalAction((Element)vec.elementAt(i), this);
			}
			else
				m_PAction = null;
		}
	}

	/**
	* Get a String representation of this Action node
	* @return the name of the action
	*/
	public String getName()
	{
		return m_Name;
	}

	Acl getAcl()
	{
		return m_Acl;
	}

	/**
	* Get an array of direct Parameter node attached to this Action node
	* @return an array of direct Parameter node attached to this Action node. null if no Parameter nodes are attached
	*/
	public Parameter[] getParameters()
	{
		return m_Parameter;
	}

	String getPermission()
	{
		return m_Permission;
	}

	ProvisionalAction[] getProvisionalActions()
	{
		return m_PAction;
	}

	Element createElement(Document doc)
	{
		Element elem = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "action");
		elem.setAttribute("name", m_Name);
		// Empty permission is not written, so a missing attribute round-trips as missing.
		if (m_Permission != null && ! m_Permission.equals(""))
			elem.setAttribute("permission", m_Permission);
		if (m_Parameter != null)
			for (int i=0; i<m_Parameter.length; i++)
				elem.appendChild(doc.importNode(m_Parameter[i].getElement(), true));
		if (m_PAction != null)
			for (int i=0; i<m_PAction.length; i++)
			{
				Element enf = m_PAction[i].createElement(doc);
				if (enf != null)
					elem.appendChild(enf);
			}
		// The source element's namespace declarations are copied so prefixes used in the copied
		// content stay bound.
		NamedNodeMap map = m_ThisElement.getAttributes();
		for (int i=0; i<map.getLength(); i++)
		{
			Attr attr = (Attr)map.item(i);
			if (attr.getName().startsWith("xmlns:"))
				elem.setAttribute(attr.getName(), attr.getNodeValue());
		}
		return elem;
	}
}
