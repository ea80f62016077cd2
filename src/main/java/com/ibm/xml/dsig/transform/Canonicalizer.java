package com.ibm.xml.dsig.transform;

import com.ibm.dom.util.CanonicalizerVisitor;
import com.ibm.xml.enc.util.DOMUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

class Canonicalizer {

	private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
	private static final java.lang.String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	static
	class Attributes {
		Node parent;
		Hashtable attributes;

		Attributes(Node n, Hashtable attrs) {
			parent = n;
			attributes = attrs;
			if (attributes == null)
				attributes = new Hashtable();
		}

		boolean contains(String attrname) {
			return attributes.containsKey(attrname);
		}


		void serialize(Attributes as, Writer wr) throws IOException {
			// sort Attributes
			int as_len = attributes.size();
			String[] sorted = new String[as_len];
			int[] indices = new int[as_len];
			Attr[] attrs = new Attr[as_len];
			Enumeration enumeration = attributes.elements();
			for (int j = 0; j < as_len; j++) {
				Attr attr = (Attr)enumeration.nextElement();
				indices[j] = j;
				attrs[j] = attr;
				sorted[j] = createSortedString(attr, parent);
			}
			CanonicalizerVisitor.heapSort(indices, sorted, as_len);

			// attributes
			for (int j = 0; j < as_len; j++) {
				Attr attr = attrs[indices[j]];
				String attrName = attr.getNodeName();
				if (attrName.equals("xmlns:xml"))
					continue;

				// only add namespace declarations that are not already
				// declared in the ancestors
				if (attrName.equals("xmlns") || attrName.startsWith("xmlns:")) {
					if (as == null ||
						!as.contains(attrName) ||
						!as.get(attrName).getNodeValue().equals(attr.getNodeValue()))
						serializeAttribute(attr, wr);
				}
				else {
					if (attrName.startsWith("xml:") && // xml prefixed
						as != null && // has parent Attributes
						as.contains(attrName) && // parent contains this attr
						as.get(attrName).getNodeValue().equals(attr.getNodeValue())) {
						; // inherited with the same value
					}
					else
						serializeAttribute(attr, wr);
				}
			}
		}


		Enumeration enumerateAttributes() {
			return attributes.elements();
		}

		Attr get(String name) {
			return (Attr)attributes.get(name);
		}



		private void remove(String name) {
			Object attr = attributes.remove(name);
			if (attr == null)
				System.err.println("Internal logic error: No attribute named " + name);
		}

		private boolean usePrefix(String prefix) {
			if (prefix.length() == 0)
				return false;
			for (Enumeration en = enumerateAttributes(); en.hasMoreElements();) {
				Attr attr = (Attr)en.nextElement();
				String p = attr.getPrefix();
				if (p != null && p.equals(prefix))
					return true;
			}
			return false;
		}

		static boolean inAncestors(Stack ancestors, String name, String ns) {
			if (ancestors == null || ancestors.isEmpty())
				return false;

			for (int i = ancestors.size()-1; i >= 0;--i) {
				Attributes attrs = (Attributes)ancestors.elementAt(i);
				if (attrs.contains(name) && attrs.get(name).getNodeValue().equals(ns))
					return true;
			}
			return false;
		}

		void serialize(Stack ancestors, Hashtable prefixList, String elprefix, Writer wr) throws IOException {
			// sort Attributes
			int as_len = attributes.size();
			String[] sorted = new String[as_len];
			int[] indices = new int[as_len];
			Attr[] attrs = new Attr[as_len];
			Enumeration enumeration = attributes.elements();
			for (int j = 0; j < as_len; j++) {
				Attr attr = (Attr)enumeration.nextElement();
				indices[j] = j;
				attrs[j] = attr;
				sorted[j] = createSortedString(attr, parent);
			}
			CanonicalizerVisitor.heapSort(indices, sorted, as_len);

			// attributes
			for (int j = 0; j < as_len; j++) {
				Attr node = attrs[indices[j]];

				// The xml prefix is not redeclared.
				String attrName = node.getNodeName();
				if (attrName.equals("xmlns:xml")) {
					remove(attrName);
					continue;
				}

				if (attrName.equals("xmlns") || attrName.startsWith("xmlns:")) {
					if (inAncestors(ancestors, attrName, node.getNodeValue())) {
						// remove if already declared with the same value in an ancestor
						remove(attrName);
						continue;
					}
					String prefix = attrName.equals("xmlns") ? "" : attrName.substring(6);

					if (prefixList == null || prefixList.get(prefix) == null) { // not inclusively utilised
						if (elprefix != null && !elprefix.equals(prefix)) { // not node prefix
							if (!usePrefix(prefix)) { // not attribute prefix
								remove(attrName);
								continue;
							}
						}
					}
				}
				serializeAttribute(node, wr);
			}
		}


		public String toString() {
			return "Attributes[#="+attributes.size()+"]";
		}
	}

	// Marks a node whose subtree is replaced by a separate node set.
	private static class ReplacedNode {
		private Node fNode;

		ReplacedNode(Node node) {
			fNode = node;
		}

		Node getNode() {
			return fNode;
		}
	}


	// ---------------------------------------------------------------

	// Serializes a node set into UTF-8 encoded bytes.
	public static byte[] serializeSubset(NodeList nodeList, boolean withComments, Map replNodeSets) {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Writer wr = new OutputStreamWriter(baos, "UTF-8");
			serializeSubset(nodeList, withComments, replNodeSets, wr);
			wr.close();
			return baos.toByteArray();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			throw new RuntimeException("Internal Error: "+ioe);
		}
	}

	public static void serializeSubset(NodeList nodeList, boolean withComments, Map replNodeSets, Writer wr) throws IOException {
		serializeSubset(nodeList, withComments, replNodeSets, wr, new HashSet());
	}

	static void serializeSubset(NodeList nodeList, boolean withComments, Map replNodeSets, Writer wr, Set apexNodes) throws IOException {
		Vector nodeVector = new Vector(nodeList.getLength());
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Node node = nodeList.item(i);

			if (replNodeSets.containsKey(node)) {
				nodeVector.add(new ReplacedNode(node));
				Node n = node.getParentNode();
				if (i > 0 && (n == null || DOMUtil.contains(nodeList, 0, i, n))) {
					; // don't need to handle because of input tree
				}	
				else {
					// copy the xml:* attributes of the ancestors onto the replacement
					NodeList nl = (NodeList)replNodeSets.get(node);
					if (nl.getLength() > 0) {
						Element e = (Element)nl.item(0).getParentNode();
						Hashtable h = collectXMLPrefixAttributesInAncestors(node);
						if (h == null)
							h = new Hashtable();
						for (Iterator j = h.values().iterator(); j.hasNext();) {
							Attr a = (Attr)j.next();
							e.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
						}
					}
				}
				
				// skip subtree of the replaced node
				int l = nodeList.getLength();
				for (int j = i+1; j <= l; ++j) {
					if (j >= l || !DOMUtil.isDescendantNode(nodeList.item(j), node)) {
						i = j-1;
						break;
					}
				}
			}
			else {
				if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
					Node owner = ((Attr)node).getOwnerElement();
					Hashtable attributes = new Hashtable();
					for (; i < nodeList.getLength(); ++i) { // until next non-attribute of the same owner
						Node item = nodeList.item(i);
						if (item.getNodeType() != Node.ATTRIBUTE_NODE || owner != ((Attr)item).getOwnerElement())
							break;
						attributes.put(item.getNodeName(), item);
					}
					nodeVector.addElement(new Attributes(owner, attributes));
					--i;
				}
				else {
					nodeVector.addElement(node);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Hashtable attributes = collectXMLPrefixAttributesInAncestors(node);
						// attributes are expected to follow their element in document order
						Node attr;
						if (i+1 < nodeList.getLength() && (attr = nodeList.item(i+1)).getNodeType() == Node.ATTRIBUTE_NODE && ((Attr)attr).getOwnerElement() == node) {
							// create a set of Attrs
							if (attributes == null)
								attributes = new Hashtable();
							for (++i; i < nodeList.getLength(); ++i) { // until next non-attribute of this element
								Node item = nodeList.item(i);
								if (item.getNodeType() != Node.ATTRIBUTE_NODE || node != ((Attr)item).getOwnerElement())
									break;
								attributes.put(item.getNodeName(), item);
							}
							if (attributes.containsKey("xmlns") && ((Attr)attributes.get("xmlns")).getNodeValue().length() == 0)
								attributes.remove("xmlns");
							--i; // cancel additional increment of for-loop
							nodeVector.addElement(new Attributes(node, attributes));
						}
						else if (attributes != null) {
							nodeVector.addElement(new Attributes(node, attributes));
						}
					}
				}
			}
                }

		// serialize the collected entries
		Stack stack = new Stack();
		for (int i = 0; i < nodeVector.size(); ++i)
			serializeSubset(stack, nodeVector, i, withComments, replNodeSets, wr, apexNodes);
	}

	private static void serializeSubset(Stack stack, Vector nodeVector, int i, boolean withComments, Map replNodeSets, Writer wr, Set apexNodes) throws IOException {
		Object obj = nodeVector.elementAt(i);
		if (obj == null)
			return; // already serialized

		if (obj instanceof Attributes) {
			nodeVector.setElementAt(null, i);
			((Attributes)obj).serialize(null, wr);
			return;
		}

		// special treatment for replaced nodes
		if (obj instanceof ReplacedNode) {
			NodeList nl = (NodeList)replNodeSets.get(((ReplacedNode)obj).getNode());
			// calculate apex nodes of node list
			Set s = new HashSet();
			for (int j = 0, l = nl.getLength(); j < l;) {
				Node n = nl.item(j);
				s.add(n);

 				for (int k = j+1; k <= l; ++k) {
					if (k >= l || !DOMUtil.isDescendantNode(nl.item(k), n)) {
						j = k;
						break;
					}
				}
			}
			serializeSubset(nl, false, replNodeSets, wr, s);
			return;
		}

		Node node = (Node)obj;
		int type = node.getNodeType();

		if (type == Node.DOCUMENT_NODE)
			return;

		if (type != Node.ELEMENT_NODE) {
			serializeNode(null, node, null, withComments, true, wr);
			return;
		}

		wr.write("<");
		wr.write(node.getNodeName());

		Attributes ancestorAttrs = stack.empty() ? null : (Attributes)stack.peek();
		Attributes attrs = null;
		// An empty default namespace declaration is written when the
		// nearest ancestor declared a default namespace and the element
		// itself declares none, or when the element is an apex node.

		int next = i+1;
		if (next < nodeVector.size() && !(nodeVector.elementAt(next) instanceof Node) && !(nodeVector.elementAt(next) instanceof ReplacedNode)) {
			attrs = (Attributes)nodeVector.elementAt(next);
			if (!attrs.contains("xmlns")) {
				Node parent = node.getParentNode();
				if ((parent.getNodeType() != Node.DOCUMENT_NODE &&
				     ancestorAttrs != null &&
				     ancestorAttrs.contains("xmlns")) ||
				    apexNodes.contains(node)) {
					wr.write(" xmlns=\"\"");
				}
			}
			attrs.serialize(ancestorAttrs, wr);
			nodeVector.setElementAt(null, next); // mark as serialized
		}
		else {
			// element without Attributes entry
			Node parent = node.getParentNode();
			if ((parent.getNodeType() != Node.DOCUMENT_NODE &&
			     ancestorAttrs != null &&
			     ancestorAttrs.contains("xmlns")) ||
			    apexNodes.contains(node)) {
				wr.write(" xmlns=\"\"");
			}
		}
		wr.write(">");

		stack.push(attrs);
		while (next < nodeVector.size()) {
			if (nodeVector.elementAt(next) == null) {
				// element is marked as serialized, skip
				++next;
				continue;
			}

			if (isAncestor(nodeVector.elementAt(next), node)) {
				serializeSubset(stack, nodeVector, next, withComments, replNodeSets, wr, apexNodes);
				nodeVector.setElementAt(null, next++); // mark as serialized
			}
			else
				break;
		}
		stack.pop();

		wr.write("</");
		wr.write(node.getNodeName());
		wr.write(">");
	}

	static boolean isAncestor(Object me, Node anc) {
		Node parent;
		if (me instanceof Attributes)
			parent = ((Attributes)me).parent;
		else if (me instanceof ReplacedNode)
			parent = ((ReplacedNode)me).getNode();
		else
			parent = (Node)me;
		
		do {
			if (parent == anc)
				return true;
			if (parent.getNodeType() == Node.ATTRIBUTE_NODE)
				parent = ((Attr)parent).getOwnerElement();
			else
				parent = parent.getParentNode();
		} while (parent != null);
		return false;
	}

	static void serializeNode(Node topNode, Node node, Node excludedNode, boolean withComments, boolean xmlAttributes, Writer wr) throws IOException {
		serializeNode(topNode, null, node, excludedNode, withComments, xmlAttributes, wr);
	}

	private static void serializeNode(Node topNode, Stack stack, Node node, Node excludedNode, boolean withComments, boolean xmlAttributes, Writer wr) throws IOException {
		if (excludedNode == node)
			return;

		boolean lesser = false, greater = false;
		switch(node.getNodeType()) {
		 case Node.ENTITY_REFERENCE_NODE:
			// just serialize children
		 case Node.DOCUMENT_NODE:
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				serializeNode(topNode, stack, child, excludedNode, withComments, xmlAttributes, wr);
			break;

		 case Node.ELEMENT_NODE:
			if (stack == null)
				stack = new Stack();

			wr.write("<");
			wr.write(node.getNodeName());
			serializeAttributes(topNode, stack, (Element)node, xmlAttributes, wr);
			wr.write(">");

			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				serializeNode(topNode, stack, child, excludedNode, withComments, xmlAttributes, wr);

			stack.pop();

			wr.write("</");
			wr.write(node.getNodeName());
			wr.write(">");
			break;

		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			String text = node.getNodeValue();
			for (int i = 0; i < text.length(); ++i) {
				char ch = text.charAt(i);
				if (ch == '<')
					{wr.write("&lt;"); continue;}
				if (ch == '>')
					{wr.write("&gt;"); continue;}
				if (ch == '&')
					{wr.write("&amp;"); continue;}
				if (ch == '\r')
					{wr.write("&#xD;"); continue;}
				wr.write(ch);
			}
			break;

		case Node.PROCESSING_INSTRUCTION_NODE:
			// * if before outermost element (only possible in document)
			//   then write additional newline after the PI
			// * if after outermost element then write before PI additional
			//   newline

			if (node.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
				// look for an element among the preceding siblings
				Node prev = node;
				do {
					prev = prev.getPreviousSibling();
				} while (prev != null && prev.getNodeType() != Node.ELEMENT_NODE);
				// if prev != null then this node is after the outermost element
				if (prev == null)
					lesser = true;
				else
					greater = true;
			}

			ProcessingInstruction pi = (ProcessingInstruction)node;
			if (greater)
				wr.write("\n");
			wr.write("<?");
			wr.write(pi.getTarget());
			if (pi.getData() != null && pi.getData().length() > 0) {
				wr.write(" ");
				// replace <CR> in the data part with a character reference
				String data = pi.getData();
				int start = 0;
				for (int i = 0; i < data.length(); ++i) {
					if (data.charAt(i) == '\r') {
						if (i > start)
							wr.write(data, start, i-start);
						wr.write("&#xD;");
						start = i+1;
					}
				}
				if (start < data.length())
					wr.write(data, start, data.length()-start);
			}
			wr.write("?>");
			if (lesser)
				wr.write("\n");
			break;

		case Node.COMMENT_NODE:
			if (!withComments)
				break;

			if (node.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
				// look for an element among the preceding siblings
				Node prev = node;
				do {
					prev = prev.getPreviousSibling();
				} while (prev != null && prev.getNodeType() != Node.ELEMENT_NODE);
				// if prev != null then this node is after the outermost element
				if (prev == null) {
					lesser = true;
				}
				else
					greater = true;
			}
			if (greater)
				wr.write("\n");
			wr.write("<!--");
			wr.write(node.getNodeValue());
			wr.write("-->");
			if (lesser)
				wr.write("\n");
			break;

		case Node.ENTITY_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
		case Node.NOTATION_NODE:
			throw new RuntimeException("Internal Error: Invalid Node Type: "+node.getNodeType());

		case Node.ATTRIBUTE_NODE:
			serializeAttribute((Attr)node, wr);
			break;

		default:
			break;
		}
	}


	/** True, if the element is the top-most element of a document.
	 * Note that the top-most element of a document is not the same
	 * as the document element. If the node is part of a
	 * NodeList-subtree it in fact may have no parent. In this
	 * case it is seen as being top-level too.
	 */
	private static boolean isTopElement(Node topNode, Element element) {
		if (topNode == element)
			return true;

		Node parent = element.getParentNode();
		if (parent == null)
			return true;

		switch (parent.getNodeType()) {
		case Node.ELEMENT_NODE:
			return false;
		case Node.ENTITY_REFERENCE_NODE:
			parent = parent.getParentNode();
			return parent == null || parent.getNodeType() != Node.ELEMENT_NODE;
		case Node.DOCUMENT_NODE:
			return true;
		default:
			break;
		}
		throw new RuntimeException("Internal Error: Unexpected node type: "+parent.getNodeType());
	}


	private static void serializeAttributes(Node topNode, Stack stack, Element element, boolean xmlAttributes, Writer wr) throws IOException {
		Hashtable nsattrs = collectNamespaceNodesInAncestors(element, false);

		// add element's real attributes (nsattrs only collects namespaces)
		NamedNodeMap nnm = element.getAttributes();
		for (int i = 0, atlen = nnm.getLength(); i < atlen; ++i)
			nsattrs.put(nnm.item(i).getNodeName(), nnm.item(i));

		// add XML prefixed attributes
		if (xmlAttributes) {
			Hashtable xmlattrs = collectXMLPrefixAttributesInAncestors(element);
			if (xmlattrs != null) {
				// override
				for (Enumeration enumeration = xmlattrs.elements(); enumeration.hasMoreElements();) {
					Attr attr = (Attr)enumeration.nextElement();
					nsattrs.put(attr.getNodeName(), attr);
				}
			}
		}

		Hashtable parentAttrs = stack.isEmpty() ? null : (Hashtable)stack.peek();
		stack.push(nsattrs);

		// sort Attributes
		int as_len = nsattrs.size();
		String[] sorted = new String[as_len];
		int[] indices = new int[as_len];
		Attr[] attrs = new Attr[as_len];
		int len = 0;
		Enumeration en = nsattrs.elements();
		while (en.hasMoreElements()) {
			Attr attr = (Attr)en.nextElement();
			indices[len] = len;
			attrs[len] = attr;
			sorted[len++] = createSortedString(attr, element);
		}
		CanonicalizerVisitor.heapSort(indices, sorted, len);

		// attributes
		for (int j = 0; j < len; j++) {
			Attr a = attrs[indices[j]];

			String attrName = a.getNodeName();
			if (attrName.equals("xmlns:xml")) {
				continue;
			}

			if (attrName.equals("xmlns") && a.getNodeValue().length() == 0) {
				// * serialized only if we are not (sub-)document element
				//   and a non-empty default namespace was declared before

				if (isTopElement(topNode, element))
					continue;

				boolean nonEmpty = false;
				for (int i = stack.size()-1; i >= 0; --i) {
					Hashtable frame = (Hashtable)stack.elementAt(i);
					Attr attr;
					if ((attr = (Attr)frame.get("xmlns")) != null)
						if (attr.getNodeValue().length() > 0) {
							nonEmpty = true;
							break;
						}
				}
				if (!nonEmpty)
					continue;
			}

			if (attrName.equals("xmlns") || attrName.startsWith("xmlns:")) {
				// skip namespaces already rendered by the parent
				if (parentAttrs == null)
					serializeAttribute(a, wr);
				else {
					Attr nsa = (Attr)parentAttrs.get(attrName);
					if (nsa == null || !nsa.getNodeValue().equals(a.getNodeValue()))
						serializeAttribute(a, wr);
				}
			}
			else {
				// including xml:* attributes
				if (attrName.startsWith("xml:") && parentAttrs != null) {
					Attr xa = (Attr)parentAttrs.get(attrName);
					if (xa != null && xa.getNodeValue().equals(a.getNodeValue()))
						continue;
				}
				serializeAttribute(a, wr);
			}
		}
	}


	private static void serializeAttribute(Attr attr, Writer wr) throws IOException {
		String name = attr.getNodeName();
		boolean checkURI = name.equals("xmlns") || name.startsWith("xmlns:");
		wr.write(" ");
		wr.write(name);
		wr.write("=\"");

		String value = attr.getNodeValue();
		// escape: &, <, ", tab, newline, cr
		boolean hasColon = false;
		for (int j = 0; j < value.length(); ++j) {
			char ch = value.charAt(j);
			if (ch == '&') {
				wr.write("&amp;");
				continue;
			}
			if (ch == '<') {
				wr.write("&lt;");
				continue;
			}
			if (ch == '"') {
				wr.write("&quot;");
				continue;
			}
			if (ch == '\t') {
				wr.write("&#x9;");
				continue;
			}
			if (ch == '\n') {
				wr.write("&#xA;");
				continue;
			}
			if (ch == '\r') {
				wr.write("&#xD;");
				continue;
			}

			// a namespace URI with a "/" before any ":" is relative
			if (checkURI) {
				if (ch == ':')
					hasColon = true;
				else if (ch == '/' && !hasColon) {
					throw new RuntimeException("Found a relative URI: "+value);
				}
			}
			wr.write(ch);
		}

		// a non-empty namespace URI without a colon is relative
		if (value.length() > 0 && checkURI && !hasColon) {
			throw new RuntimeException("Found a relative URI: "+value);
		}

		wr.write("\"");
	}

	private static class AttrProxy implements Attr {
		Attr real;
		Element owner;

		AttrProxy(Node owner, Document factory, String ns, String qname, String value) {
			real = factory.createAttributeNS(ns, qname);
			real.setValue(value);
			this.owner = (Element)owner;
		}

		// Attr
		public Element getOwnerElement() {
			return owner;
		}
		public String getName() {
			return real.getName();
		}
		public boolean getSpecified() {
			return false;
		}
		public String getValue() {
			return real.getValue();
		}
		public void setValue(String value) {
			real.setValue(value);
		}

		// Node
		public Node appendChild(Node newChild) {
			return real.appendChild(newChild);
		}
		public Node cloneNode(boolean deep) {
			return real.cloneNode(deep);
		}
		public NamedNodeMap getAttributes() {
			return real.getAttributes();
		}
		public NodeList getChildNodes() {
			return real.getChildNodes();
		}
		public Node getFirstChild() {
			return real.getFirstChild();
		}
		public Node getLastChild() {
			return real.getLastChild();
		}
		public String getLocalName() {
			return real.getLocalName();
		}
		public String getNamespaceURI() {
			return real.getNamespaceURI();
		}
		public Node getNextSibling() {
			return real.getNextSibling();
		}
		public String getNodeName() {
			return real.getNodeName();
		}
		public short getNodeType() {
			return real.getNodeType();
		}
		public String getNodeValue() {
			return real.getNodeValue();
		}
		public Document getOwnerDocument() {
			return real.getOwnerDocument();
		}
		public Node getParentNode() {
			return real.getParentNode();
		}
		public String getPrefix() {
			return real.getPrefix();
		}
		public Node getPreviousSibling() {
			return real.getPreviousSibling();
		}
		public boolean hasAttributes() {
			return false;
		}
		public boolean hasChildNodes() {
			return real.hasChildNodes();
		}
		public Node insertBefore(Node newChild, Node refChild) {
			return real.insertBefore(newChild, refChild);
		}
		public void normalize() {
			real.normalize();
		}
		public Node removeChild(Node oldChild) {
			return real.removeChild(oldChild);
		}
		public Node replaceChild(Node newChild, Node oldChild) {
			return real.replaceChild(newChild, oldChild);
		}
		public void setNodeValue(String nodeValue) {
			real.setNodeValue(nodeValue);
		}
		public void setPrefix(String prefix) {
			real.setPrefix(prefix);
		}
		public boolean isSupported(String feature, String version) {
			return real.isSupported(feature, version);
		}

		// DOM Level 3
		public TypeInfo getSchemaTypeInfo() {
			return real.getSchemaTypeInfo();
		}
		public boolean isId() {
			return false;
		}
		public String getBaseURI() {
			return owner.getBaseURI();
		}
		public short compareDocumentPosition(Node other) {
			return real.compareDocumentPosition(other);
		}
		public String getTextContent() {
			return real.getTextContent();
		}
		public void setTextContent(String textContent) {
			real.setTextContent(textContent);
		}
		public boolean isSameNode(Node other) {
			return other == this;
		}
		public String lookupPrefix(String namespaceURI) {
			return owner.lookupPrefix(namespaceURI);
		}
		public boolean isDefaultNamespace(String namespaceURI) {
			return owner.isDefaultNamespace(namespaceURI);
		}
		public String lookupNamespaceURI(String prefix) {
			return owner.lookupNamespaceURI(prefix);
		}
		public boolean isEqualNode(Node arg) {
			return real.isEqualNode(arg);
		}
		public Object getFeature(String feature, String version) {
			return real.getFeature(feature, version);
		}
		public Object setUserData(String key, Object data, UserDataHandler handler) {
			return real.setUserData(key, data, handler);
		}
		public Object getUserData(String key) {
			return real.getUserData(key);
		}
	}

	public static Hashtable collectNamespaceNodesInAncestors(Node startNode, boolean useProxy) {
		Node node = startNode;
		Hashtable nsnodes = new Hashtable();

		Document factory = startNode.getOwnerDocument();

		// add the implicit xml namespace declaration unless the element declares it
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			if (((Element)node).getAttributeNode("xmlns:xml") == null) {
				if (useProxy) {
					nsnodes.put("xmlns:xml", new AttrProxy(startNode, factory, XMLNS_NS, "xmlns:xml", XML_NAMESPACE));
				}
				else {
					Attr xa = factory.createAttributeNS(XMLNS_NS, "xmlns:xml");
					xa.setNodeValue(XML_NAMESPACE);
					nsnodes.put("xmlns:xml", xa);
				}
			}
		}

		do {
			NamedNodeMap attributeList = node.getAttributes();
			if (attributeList != null) {
				int nAttrs = attributeList.getLength();

				for (int j = 0; j < nAttrs; j++) {
					Attr attr = (Attr)attributeList.item(j);
					String attrName = attr.getNodeName();

					if ((attrName.equals("xmlns") || attrName.startsWith("xmlns:"))
		       			  && !nsnodes.containsKey(attrName)) {
						if (node == startNode)
							nsnodes.put(attrName, attr);
						else if (useProxy) {
							Attr newAttr = new AttrProxy(startNode, factory, XMLNS_NS, attrName, attr.getNodeValue());
							nsnodes.put(attrName, newAttr);
						}
						else {
							Attr newAttr = factory.createAttributeNS(XMLNS_NS, attrName);
							newAttr.setNodeValue(attr.getNodeValue());
							nsnodes.put(attrName, newAttr);
						}
					}
				}
			}
		} while ((node = node.getParentNode()) != null);
		return nsnodes;
	}

	public static Hashtable collectXMLPrefixAttributesInAncestors(Node startNode) {
		Hashtable attrs = null;

		// start at the parent of the start node
		Node node = startNode.getParentNode();

		while (node != null) {
			NamedNodeMap attributeList = node.getAttributes();
			if (attributeList != null) {
				int nAttrs = attributeList.getLength();

				for (int j = 0; j < nAttrs; j++) {
					Attr attr = (Attr)attributeList.item(j);

					String attrName = attr.getNodeName();
					if (attrName.startsWith("xml:")
		       			  && (attrs == null || !attrs.containsKey(attrName))) {
						if (attrs == null)
							attrs = new Hashtable();
						attrs.put(attrName, attr);
					}
				}
			}
			node = node.getParentNode();
		}

		// if the start node had xml prefixed attributes, we don't want
		// to rewrite these
		if (attrs != null) {
			NamedNodeMap attributeList = startNode.getAttributes();
			if (attributeList != null) {
				int nAttrs = attributeList.getLength();

				for (int j = 0; j < nAttrs; j++) {
					Attr attr = (Attr)attributeList.item(j);
					String attrName = attr.getNodeName();
					if (attrName.startsWith("xml:") && attrs.containsKey(attrName))
						attrs.remove(attrName);
				}
			}
		}
		return attrs;
	}

	/**
	 * Create a sort key for an Attr.
	 *
	 * @param node The Attr to create the key for.
	 * @param element The parent Element. It is used to get the namespace from an Attr.
	 */
	private static String createSortedString(Attr node, Node element) {
		// namespace declarations start with char 0,
		// the separator is char 1
		if (node.getNodeType() != Node.ATTRIBUTE_NODE)
			throw new IllegalArgumentException("Requires an Attr node.");

		String name = node.getNodeName();
		if (name.equals("xmlns"))
			return "\u0000";

		int index = name.indexOf(':');
		if (index <= 0) {
			return "\u0001"+name;
		}

		String prefix = name.substring(0, index).intern(); // prefix is at least one char long
		if (prefix.equals("xmlns")) {
			return "\u0000"+name.substring(index+1);
		}

		String uri = com.ibm.dom.util.DOMUtil.getNamespaceForPrefix(prefix, element);
		String ret;
		if (uri != null && uri.length() != 0)
			ret = uri + "\u0001" + name.substring(index+1);
		else
			ret = "\u0001"+name;
		return ret;
    }
}
