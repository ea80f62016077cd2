package com.ibm.xml.policy.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *      The Util class comprises several convenient DOM and serialization helper methods.
 */
public class Util {

	/**
	 * 	This method(makeList) tries to make a list string made up of the given string array.
	 *  @param _ary	a string array to make a list from
	 *  @return the contents of the given string array, each contents are separated by a comma
	 */
	public static String makeList(String[] _ary) {
		if (_ary==null) return "";
		// An empty array yields an empty string, the same as null, so callers cannot tell the two
		// apart.
		if (_ary.length==0) return "";
		
		String result = "";
		for (int i=0; i<_ary.length; i++) {
			result += _ary[i];
			// The separator goes between items only, so {"a","b","c"} becomes "a, b, c" with no
			// trailing comma.
			if (i!=_ary.length-1) result += ", ";
		}
		return result;
	}

	/**
	 * 	This method(removePrefix) tries to remove the garbage namespace prefix
	 *  from the input string.
	 */
	public static String removePrefix(String _str) {
		// remove the namespace prefix
		int index = _str.indexOf(":");
		// Only the text after the first colon is kept, so "a:b:c" becomes "b:c"; a string without
		// a colon is returned unchanged.
		if (index==-1) return _str;
		return _str.substring(index+1, _str.length());
	}
	
	/**
	 *	This static method makes the XPath string for the given node
	 *	@param node			A node object whose XPath is to be made
	 *	@return a string of XPath that represents the exact location of the given node 
	 */
	public static String makeXPath(Node node) {
		String xpath_start, xpath_end, xpath = "";
		
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elem = (Element)node;
				String tagname = Util.removePrefix( elem.getTagName() );
				String namespace = elem.getNamespaceURI();
				
				Node parent = elem.getParentNode();
				// The recursion stops at the element whose parent is the Document, so the node
				// must be attached to a document; a detached element has a null parent and this
				// line throws.
				if (parent.getNodeType()==Node.DOCUMENT_NODE) {
					// this is a document element
					if (namespace==null || namespace.equals("")) xpath = "/" + tagname;
					else xpath = "/*[local-name()=\"" + tagname + "\"][namespace-uri()=\"" + namespace +"\"]";
					return xpath;
				}

				// make the XPath for my parent
				xpath_start = makeXPath( parent );
				
				// number of this element in its parent 
				int same_name_count = 1;

				// namespace aware getElementsByTagName
				NodeList nl = null;
				// getElementsByTagName searches every descendant of the parent, so only the
				// direct children are counted.
				if (namespace==null || namespace.equals("")) nl = ((Element)parent).getElementsByTagName(tagname);
				else nl = ((Element)parent).getElementsByTagNameNS(namespace, tagname);

				int samename = 0;
				boolean found = false;
				// The loop leaves same_name_count at the 1-based position of elem among its
				// same-named siblings; if elem is the second, the index is 2.
				for (int i=0; i<nl.getLength(); i++) {
					if (nl.item(i).getParentNode()!=parent) continue;
					samename++;
					if (nl.item(i)==elem) found = true;
					if (!found) same_name_count++;
				}
				
				if (namespace==null || namespace.equals("")) xpath_end = "/" + tagname;
				else xpath_end = "/*[local-name()=\"" + tagname + "\"][namespace-uri()=\"" + namespace +"\"]";
				// An index is added only when more than one match exists, so a unique child gets
				// "/a" and the second of two gets "/a[2]".
				if (samename>1) {
					xpath_end += "[";
					xpath_end += Integer.toString(same_name_count);
					xpath_end += "]";
				}
				
				xpath = xpath_start + xpath_end;
				break;
				
			case Node.ATTRIBUTE_NODE:
				// Note: no index number for attribute
				Element parent_elem = ((Attr)node).getOwnerElement();
				// Namespace declarations are reached through the namespace axis by their prefix (the
				// default one by its empty name), because XPath does not expose them as attributes.
				if ( ((Attr)node).getName().startsWith("xmlns:") 
					|| ((Attr)node).getName().equals("xmlns") )
					xpath = makeXPath(parent_elem) + "/namespace::" + (((Attr)node).getName().equals("xmlns") ? "*[name()=\"\"]" : ((Attr)node).getName().substring(6));
				else xpath = makeXPath(parent_elem) + "/@" + ((Attr)node).getName();
				break;
				
			default:
				// Text, comment and other node types produce a warning on standard output and a
				// null result, so callers must check for null.
				System.out.println("Warning: You tried to make XPath for a node which is neither an element nor an attribute.");
				return null;
		}
		
		return xpath;
	}
	
	/**
	 * This method(replace) replaces every occurrence of a character by a string.
	 * @param source	a String on which the replacements are done
	 * @param target	a character that should be replaced
	 * @param replacement	a string that replaces the target character
	 * @return a new string in which all the target characters are replaced
	 *			by the given replacement string
	 */
	public static String replace(String source, char target, String replacement) {
		String result = "";
			
		int index = source.indexOf(target);
		// When the character is absent, the source instance itself is returned and no copy is
		// built.
		if (index<0) return source;
		
		for (int i=0; i<source.length(); i++) {
			char c = source.charAt(i);
			if (c==target) result = result + replacement;
			else result = result + c;
		}
		return result;
	}

	/**
	 *	This method(getTextNodeValue) collects all the text nodes in the given element and returns
	 *	a plain text string.
	 *  New line characters are removed and the result is trimmed.
	 *
	 *	@param		e	element node in which the text nodes may be embedded
	 *	@return	a string of text nodes with new line characters and surrounding white spaces removed
	 */
	public static String getTextNodeValue(Element e) {
		NodeList nl = e.getChildNodes();
		String result = "";
		for (int i=0; i<nl.getLength(); i++) {
			// Only direct TEXT_NODE children are joined; CDATA sections, entity references and the
			// text of nested elements are left out.
			if (nl.item(i).getNodeType() == Node.TEXT_NODE) result += nl.item(i).getNodeValue();
		}

		// remove new line characters
		result = Util.replace(result, '\n', "");
		
		// removes white spaces on the tail and head of the string
		result = result.trim();
		
		return result;	
	}
	
	/**
	 *  This method(getText) concatenates the node values of the given array of Node objects.
	 *
	 *  @param	nodes	An array of nodes whose values are concatenated
	 *  @return the concatenated values with new line characters and surrounding white spaces removed
	 */
	public static String getText(Node[] nodes) {
		String text = "";
		for (int i=0; i<nodes.length; i++) {
			// Each node's value is appended as is; a node whose value is null, such as an element,
			// adds the text "null".
			text += nodes[i].getNodeValue();
		}
		// remove new line characters
		text = Util.replace(text, '\n', "");

		// removes white spaces on the tail and head of the string
		text = text.trim();
		return text;
	}
	
	/**
	 *  This method(Element2ByteArray) serializes the given Element object into
	 *  a byte array. UTF-8 is used when no encoding is given.
	 */
	public static byte[] Element2ByteArray(Element elem, String publicId, String systemId, String encoding, boolean endl, boolean doctype, boolean space) throws IOException {
		if (encoding==null || encoding.equals("")) {
			encoding = "UTF-8";
		}
		// The MIME encoding name goes into the serializer's declaration, while the converted Java
		// name configures the writer, so both must describe the same charset.
		String java_encoding = MIME2Java.convert(encoding);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		OutputStreamWriter ow = new OutputStreamWriter(os, java_encoding);
		
		OutputFormat of = new OutputFormat();
		of.setDoctype(publicId, systemId);
		of.setEncoding(encoding);
		// endl controls the XML declaration, not line endings: false omits the declaration.
		of.setOmitXMLDeclaration(!endl);
		of.setOmitDocumentType(!doctype);
		of.setPreserveSpace(space);
		
		XMLSerializer xs = new XMLSerializer(ow, of);
		xs.serialize(elem);
		
		// The writer must be flushed before the bytes are read, or output held in its buffer would
		// be lost.
		ow.flush();
		os.flush();
		ow.close();
		os.close();
		
		return os.toByteArray();
	}

	/**
	 *  This method(Document2ByteArray) converts the given Document object into the equivalent
	 *  byte array. UTF-8 is used when no encoding is given.
	 */
	public static byte[] Document2ByteArray(Document doc, String publicId, String systemId, String encoding, boolean endl, boolean doctype, boolean space) throws IOException {
		if (encoding==null || encoding.equals("")) {
			encoding = "UTF-8";
		}
		String java_encoding = MIME2Java.convert(encoding);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		OutputStreamWriter ow = new OutputStreamWriter(os, java_encoding);
		
		OutputFormat of = new OutputFormat();
		of.setDoctype(publicId, systemId);
		of.setEncoding(encoding);
		of.setOmitXMLDeclaration(!endl);
		of.setOmitDocumentType(!doctype);
		of.setPreserveSpace(space);
		
		XMLSerializer xs = new XMLSerializer(ow, of);
		xs.serialize(doc);
		
		ow.flush();
		os.flush();
		ow.close();
		os.close();
		
		return os.toByteArray();
	}
	
	/**
	 *  This method(Element2String) serializes the given Element object into
	 *  the equivalent string. UTF-8 is used when no encoding is given.
	 */
	public static String Element2String(Element elem, String publicId, String systemId, String encoding, boolean endl, boolean doctype, boolean space) throws IOException {
		byte[] b = Element2ByteArray(elem, publicId, systemId, encoding, endl, doctype, space);
		// The same default and conversion as in Element2ByteArray must be repeated here so the
		// bytes are decoded with the charset they were written in.
		if (encoding==null || encoding.equals("")) {
			encoding = "UTF-8";
		}
		String java_encoding = MIME2Java.convert(encoding);
		return new String(b, java_encoding);
	}
	
	/**
	 * This method(getChildElementsByTagNameNS) is different from the conventional 
	 * De facto standard getElementByTagName compatible methods, it does return
	 * the list of the children elements which have identical tag name.
	 * The conventional ones return all elements that match the criteria
	 * in the given DOM tree.
	 * <p>
	 * This method, however, returns only the children elements which have identical
	 * tag name in the range of the immediate child.
	 *
	 * @param elem	the head of DOM tree under which the elements are searched
	 * @param namespaceURI namespace of the elements
	 * @param name	the tag name of the elements
	 * @return	Vector object that contains the list of the children elements whose
	 * 			name and namaspace match the given critereon
	 */
	public static Vector getChildElementsByTagNameNS(Element elem, String namespaceURI, String name) {
		NodeList nl = elem.getElementsByTagNameNS(namespaceURI, name);
		int size = nl.getLength();
		Vector result = new Vector(size);
		for (int i=0; i<size; i++) {
			// Filtering on the parent keeps only direct children, while the descendant list keeps
			// document order.
			if (nl.item(i).getParentNode()==elem) result.addElement(nl.item(i));
		}
		return result;
	}
	
	/**
	 * This method(getChildElementsByTagName) is different from the conventional 
	 * De facto standard getElementByTagName, it does return
	 * the list of the children elements which have identical tag name.
	 * The conventional ones return all elements that match the criteria
	 * in the given DOM tree.
	 * <p>
	 * This method, however, returns only the children elements which have identical
	 * tag name in the range of the immediate child.
	 *
	 * @param elem	the head of DOM tree under which the elements are searched
	 * @param name	the tag name of the elements
	 * @return	Vector object that contains the list of the children elements whose
	 * 			name matches the given critereon
	 */
	public static Vector getChildElementsByTagName(Element elem, String name) {
		NodeList nl = elem.getElementsByTagName(name);
		int size = nl.getLength();
		Vector result = new Vector(size);
		for (int i=0; i<size; i++) {
			if (nl.item(i).getParentNode()==elem) result.addElement(nl.item(i));
		}
		return result;
	}
	
	/**
	 * 
	 * @param owner the element that owns the attribute
	 * @param attr the attribute to remove
	 * @return the removed Attr node, or null if the attribute count did not drop by exactly one
	 */
	public static Attr removeAttributeNode(Element owner, Attr attr) {
		
		// note: this method assumes that the given attribute exists really
		//			and didn't check it.
		int size1 = owner.getAttributes().getLength();
		Attr removed_node = owner.removeAttributeNode(attr);
		int size2 = owner.getAttributes().getLength();
		
		// A count that did not drop by exactly one, for example because a default value came back
		// in its place, is reported as null even though removal was attempted.
		if (size1-size2!=1) return null;
		
		return removed_node;
		
		
	}
	
	/**
	 *        This method(getAncestorNodes) retrieves an array of Element objects located between
	 *        the given node and the top-element of the ownerDocument. It supposed to make ancestor
	 *        ancestry table for each node
	 *
	 *        @param        n       an element whose ancestor ancestry is required
	 *        @return               an array of Element objects
	 */
	public static Element[] getAncestorNodes(Element n) {
		if (n==null) return null;
		Node temp = n;
		Vector result = new Vector();
		
		// start from the Element given
		result.addElement(n);
		while(true) {
			// check cancel condition
			temp = temp.getParentNode();
			// The walk ends at the Document node, so a detached node reaches a null parent and
			// throws.
			if (temp.getNodeType()==Node.DOCUMENT_NODE) {
					break;
			}
			result.addElement( temp );
		}
		
		Element[] elem = new Element[result.size()];
		// The Vector holds the starting element first, then its ancestors up to the document
		// element.
		System.arraycopy(result.toArray(), 0, elem, 0, elem.length);
		return elem;
	}
	
	/**
	 * This method(getDescendantNodes) retrieves the given element and all its descendant elements
	 * 
	 * @param       n       a DOM node for which descendant nodes are calculated
	 * @return             an array of Element objects 
	 */
	public static Element[] getDescendantNodes(Element n) {
		if (n==null) return null;
		
		NodeList children_nl = n.getChildNodes();
		Vector results = new Vector();
		
		// the given element comes first, followed by its descendants in document order
		results.addElement( n );
		for (int i=0; i<children_nl.getLength(); i++) {
			if (children_nl.item(i).getNodeType()!=Node.ELEMENT_NODE) continue;
			// The recursion yields a pre-order list: each element comes before its subtree, and
			// the whole result is in document order.
			Element[] child_nodes = getDescendantNodes( (Element)children_nl.item(i) );
			for (int j=0; j<child_nodes.length; j++) {
				results.addElement( child_nodes[j] );
			}
		}
		Element es[] = new Element[ results.size() ];
		System.arraycopy(results.toArray(), 0, es, 0, es.length);
		return es;
	}
}
