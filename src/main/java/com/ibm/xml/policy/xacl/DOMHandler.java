/*
 * Wraps the target document and applies write, delete and create changes to its nodes, plus an
 * ancestor test limited to nodes owned by that document.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
* handler for the target DOM Document
* 
*/

public class DOMHandler
{
	//**************************** fields ****************************

	private final Document m_Document;

	//**************************** constructor ****************************

	DOMHandler(Document doc)
	{
		m_Document = doc;
	}

	//**************************** methods ****************************

	public Document getDocument()
	{
		return m_Document;
	}

	/**
	 * Attributes get their value replaced. An element loses its direct text children and gets one
	 * new text node. Other node types, and a null parameter, leave the node unchanged.
	 */
	public void write(Node node, String parameter) {
		if (parameter==null)
			return;
		switch (node.getNodeType()) {
		case Node.ATTRIBUTE_NODE:
			Attr attr = (Attr)node;
			attr.setNodeValue(parameter);
			return;
		case Node.ELEMENT_NODE:
			Element element = (Element)node;
			// remove all the text children (backwards, since the node list is live)
			NodeList nodeList = element.getChildNodes();
			int size = nodeList.getLength();
			// Removes from the end because the child list is live; removing while counting upward
			// would shift the later children and skip some of them.
			for (int i=size-1; i>=0; i--)
			{
				if (nodeList.item(i).getNodeType() == Node.TEXT_NODE)
					element.removeChild(nodeList.item(i));
			}
			// append the text node as a child
			if (parameter != null)
			{
				// The text node is created in the wrapped document, so the element should belong
				// to it; DOM rejects appending a node from another document.
				Text text = m_Document.createTextNode(parameter);
				element.appendChild(text);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * An attribute is removed from its owner element, and a null result raises
	 * FAILED_TO_REMOVE_ATTRIBUTE. An element is detached from its parent, and a parentless element
	 * is left as it is.
	 */
	public void delete(Node node) throws XaclException {
		switch (node.getNodeType()) {
		case Node.ATTRIBUTE_NODE:
			Attr attr = (Attr)node;
			Element owner = attr.getOwnerElement();
			Attr result;
			
			result = Util.removeAttributeNode(owner, attr);
			if (result == null)
				throw new XaclException(XaclException.FAILED_TO_REMOVE_ATTRIBUTE, "when performing the \"delete\" action");
			return;
		case Node.ELEMENT_NODE:
			Element element = (Element)node;
			Node parent = element.getParentNode();
			if (parent != null)
				parent.removeChild(node);
			return;
		default:
			return;
		}
	}

	public void create(Node node, Node[] parameter) {
		if (parameter==null)
			return;
		for (int i = 0; i < parameter.length; i++) {
			// Each parameter is deep-copied into the wrapped document before it is appended, in
			// array order.
			Node p = m_Document.importNode(parameter[i], true);
			node.appendChild(p);
		}
	}

	// determine if the first node is the ancestor of the second node

	boolean isAncestor(Node ancestor, Node node) {
		// Nodes from other documents never count as related.
		if (ancestor.getOwnerDocument() != m_Document)
			return false;
		if (node.getOwnerDocument() != m_Document)
			return false;
		// Climbs from the node's parent, or from an attribute's owner element, so a node is never
		// its own ancestor; reaching the document node returns false.
		while (true) {
			if (node.getNodeType() == Node.ATTRIBUTE_NODE)
				node = ((Attr)node).getOwnerElement();
			else 
				node = node.getParentNode();
			if (node.getNodeType()==Node.DOCUMENT_NODE)
				return false;
			if (ancestor == node)
				return true;
		}
	}
}
