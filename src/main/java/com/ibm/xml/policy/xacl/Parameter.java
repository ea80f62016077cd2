/*
 * Holds a parameter element and turns it into nodes. A value attribute wins, as one new text node.
 * Otherwise the first nested xacl function is evaluated. Failing both, the element's own child
 * nodes are returned, or a single empty text node if it has none. An absent name or value
 * attribute is stored as null.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Parameter {
  
  private final Element m_ThisElement;
  private final String m_Name;
  private final String m_Value;
  private final Function m_Function;

  Parameter(Element elem) throws XaclException {
    m_ThisElement = elem;
    if (elem.hasAttribute("name")) {
      m_Name = elem.getAttribute("name");
    }
    else {
      m_Name = null;
    }

    if (elem.hasAttribute("value")) {
      m_Value = elem.getAttribute("value"); 
    } else {
      m_Value = null;
    }

    Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "function");
    if (vec.size() > 0) {
      // Only the first function child is used, and building it already loads and initializes its
      // class.
      m_Function = new Function((Element)vec.elementAt(0));
    } else {
      m_Function = null;
    }
  }

  public String getName() {
    return m_Name;
  }

  public String getValue() {
    return m_Value;
  }

  public Element getElement() {
    return m_ThisElement;
  }
  
  public Node[] evaluate(AccessRequest accessReq,
			 Node query,
			 DOMHandler targetDocHandler,
			 Element status,
			 Object context)
    throws XaclException {
    if (m_Value != null) {
      Node[] node = new Node[1];
      node[0] = m_ThisElement.getOwnerDocument().createTextNode(m_Value);
      return node;
    }
    else if (m_Function != null) {
      return m_Function.evaluate(accessReq,
				 query,
				 targetDocHandler,
				 status,
				 context);
    }
    else {
      // These are the element's actual child nodes taken from the DOM, not new ones.
      NodeList nl = m_ThisElement.getChildNodes();
      final int size = nl.getLength();
      Node[] node = new Node[size];
      for(int i = 0; i < size; i++) {
	node[i] = nl.item(i);
      }
      if (node.length > 0) {
	return node;
      } else {
	// This branch therefore never returns an empty array.
	node = new Node[1];
	node[0] = m_ThisElement.getOwnerDocument().createTextNode("");
	return node;
      }
    }
  }
}
