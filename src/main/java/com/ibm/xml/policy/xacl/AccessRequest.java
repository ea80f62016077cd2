package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Vector;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *	This class(AccessRequest) represents a XACL access request block(access_req element)
 *	Each Access Request is equivalent to a valid access_req element in the XACL file.
 *
 *	AccessRequest has its XPath expression obtained from the "href" attribute in the object element.
 *	(And, it also holds the target node obtained through apache.org XPath API)
 *	you may access the target Node by using getTargetNode method.
 *
 *	<p>Note: The policy may contain Access Requests that point to the same target node.
 *	It is not recognizable within the class itself. You need to resolve the conflict at the upper layer block, 
 *	that contains all the other Access Requests which point to the same target node.
 *
 */
public class AccessRequest {
	
	// this field keeps the original element of this block
	// used to make a clone of this block.
	private final Element m_ThisElement;

	// this field keeps the original object element of this block
	// used to make a clone of this block.
	private final Element m_ObjectElement;
	
	private final String m_Type;
	private final String m_Object;
	private final Subject m_Subject;
	private final Action m_Action;
	private Node m_TargetNode;
		
	/**
	 *	This constructor(AccessRequest) make an Access Request from a access_req element
	 *  @param	m_access_req_element a Element object that contains access_req element
	 */
	AccessRequest(Element m_access_req_element) throws XaclException {
		m_ThisElement = m_access_req_element;

		// getAttribute returns an empty string, not null, when "type" is absent.
		m_Type = m_access_req_element.getAttribute("type");
		
		Vector vec = Util.getChildElementsByTagNameNS(
			m_access_req_element, "http://www.trl.ibm.com/projects/xml/xacl", "object");
		// Only the first object child is used; later ones are ignored, and with none the object
		// and XPath stay null.
		if (vec.size()>0) {
			m_ObjectElement = (Element)vec.elementAt(0);
			m_Object = m_ObjectElement.getAttribute("href");
		} else {
			m_ObjectElement = null;
			m_Object = null;
		}
		
		vec = Util.getChildElementsByTagNameNS(
			m_access_req_element, "http://www.trl.ibm.com/projects/xml/xacl", "subject");
		if (vec.size()>0) {
			// Only the first subject child is read; with no subject element, the subject stays
			// null.
			m_Subject = new Subject((Element)vec.elementAt(0), null);
		} else {
			m_Subject = null;
		}
		
		vec = Util.getChildElementsByTagNameNS(
			m_access_req_element, "http://www.trl.ibm.com/projects/xml/xacl", "action");
		if (vec.size()>0) {
			m_Action = new Action((Element)vec.elementAt(0), null);
		} else {
			m_Action = null;
		}
	}
	
	/**
	 *	This package level method(setTargetDocumentHandler) sets the target document to traverse
	 *	the given AccessRequest. Thus, it finds out the target node by executing the supplied XPath.
	 *	@param	m_target_doc_hdlr the target document handler object in which the target node is searched
	 *	@exception XaclException the XPath fails, or does not select exactly one
	 *	non-namespace element or attribute node
	 */
	void setTargetDocumentHandler(DOMHandler m_target_doc_hdlr) throws XaclException {
		
		NodeList nl = null;
		try {
			// The object element is the namespace node, so prefixes declared on it or its
			// ancestors resolve in the href XPath.
			nl = XPathAPI.selectNodeList( 
				m_target_doc_hdlr.getDocument().getDocumentElement(),
				m_Object,
				m_ObjectElement);
		} catch (Exception e) {
			// Any failure during evaluation, including a null href, is reported as error 201.
			throw new XaclException(XaclException.NODE_NOT_FOUND, "while importing the access request (" + m_Object + ")");
		}
		if (nl==null) {
			throw new XaclException(XaclException.REQUESTED_OBJECT_IS_NULL, "(" + m_Object + ")");
		}
		
		// The XPath must select exactly one node: none gives 204 and several give 205.
		if (nl.getLength()==0) {
			throw new XaclException(XaclException.REQUESTED_OBJECT_IS_NULL, "(" + m_Object + ")");
		} else if (nl.getLength()!=1) {
			throw new XaclException(XaclException.REQUESTED_OBJECT_IS_NOT_UNIQUE, "(" + m_Object + ")");
		} else {
			m_TargetNode = nl.item(0);
		}
	
		// Text, comment and other node kinds are rejected, so the target node is always an element
		// or an attribute.
		if (m_TargetNode.getNodeType()!=Node.ELEMENT_NODE
			&& m_TargetNode.getNodeType()!=Node.ATTRIBUTE_NODE) {
			throw new XaclException(XaclException.REQUESTED_OBJECT_IS_UNSUPPORTED, "(" + m_Object + ")");
		}
		
		// check namespace declaration problem
		if (m_TargetNode.getNodeType()==Node.ATTRIBUTE_NODE) {
			// Namespace declarations cannot be targets even though XPath can select them as
			// attribute nodes.
			if (((Attr)m_TargetNode).getName().equals("xmlns") 
				|| ((Attr)m_TargetNode).getName().startsWith("xmlns:") ) {
				throw new XaclException(XaclException.REQUESTED_OBJECT_IS_XMLNS, "(" + m_Object + ")");
			}
		}

	}
	
	/**
	 *	This method(getType) returns the action type of this AccessRequest
	 *	@return	the ACTION TYPE(String) of this Access Request
	 */
	public String getType() {
		return m_Type;
	}
	
	/**
	 *	This method(getObject) returns the XPath expression of this AccessRequest
	 *	@return	the XPath expression(String) of this Access Request
	 */
	public String getObject() {
		return m_Object;
	}

	/**
	 *	This method(getTargetNodeXPath) returns the XPath that points to the target node
	 *	of this Access Request. In this implementation, returned string is identical to
	 * 	the string obtained through the getObject method.
	 *	@return	XPath syntax
	 **/
	public String getTargetNodeXPath() {
		return m_Object;
	}
	
	/**
	 *	This method(getSubject) returns the Subject object of this Access Request
	 *	@return	a Subject object that has the Subject information of this Access Request
	 */
	public Subject getSubject() {
		return m_Subject;
	}
	
	/**
	 *	This method(getTargetNode) returns the target node object that points 
	 *	to the appropriate target node of this AccessRequest
	 *	@return		a Node object which points to the target node of this AccessRequest
	 */
	public Node getTargetNode() {
		return m_TargetNode;
	}
	
	/**
	 *	This method(getAction) returns the Action object of this Access Request
	 *	@return	an Action object that has the Action type of this Access Request
	 */
	public Action getAction() {
		return m_Action;
	}

	/**
	 *	This method(getElement) returns the original element object of this Access Request
	 *	該メソッドはこのAccessRequestと同じXACL情報を持った
	 *	Documentインスタンスを作るためなどに使うと良い
	 */
	public Element getElement() {
		return m_ThisElement;
	}
	
	/**
	 *	This method(createElement) issue an Element instance cloned from the original element
	 *	of this Access Request.
	 *
	 *	このメソッドは引数として与えられたDocumentインスタンスを使って該AccessRequestのクローンを出力する
	 *	このメソッドによって作られたElementインスタンスは何処からも参照されていないFreeなNodeであるから
	 *	呼び出し側はこのインスタンスを再び該Documentインスタンスの中に組み入れる必要がある
	 *
	 *	@param	doc the Document on which to build the clone Element		出力先のドキュメント
	 *	@return a cloned element from the original element
	 */
	Element createElement(Document doc) {

		// 1. make <object> element
		Element object = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "object");
		// A missing object element leaves the href null, and the loop below then fails on the null
		// object element.
		object.setAttribute("href", m_Object);

		// 2. copy the prefixed namespace declarations of the original object element
		// (これはXACLファイル用に使うからこれでいいがgeneral-purposeにするには改善が必要)
		NamedNodeMap nnm = m_ObjectElement.getAttributes();
		for (int i=0; i<nnm.getLength(); i++) {
			// Only prefixed declarations are copied so that the prefixes used in the href still
			// resolve in the clone; the default xmlns is not copied.
			if ( ((Attr)nnm.item(i)).getName().startsWith("xmlns:") ) {
				object.setAttribute(((Attr)nnm.item(i)).getName(), ((Attr)nnm.item(i)).getNodeValue());
			}
		}

		// 3. new access_req element
		Element access_req = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "access_req");
		access_req.setAttribute("type", m_Type);
		
		// The children are added in the order object, subject, action.
		access_req.appendChild(object);

		// 4. append the subject element if applicable
		if (m_Subject!=null) {
			access_req.appendChild( m_Subject.createElement(doc) );
		}
		
		// 5. append the action element if applicable
		if (m_Action!=null) {
			access_req.appendChild( m_Action.createElement(doc) );
		}
		
		// 6. copy prefixed namespace declarations from the element
		nnm = m_ThisElement.getAttributes();
		for (int i=0; i<nnm.getLength(); i++) {
			if ( ((Attr)nnm.item(i)).getName().startsWith("xmlns:") ) {
				access_req.setAttribute(((Attr)nnm.item(i)).getName(), ((Attr)nnm.item(i)).getNodeValue());
			}
		}
		
		return access_req;
	}

}
