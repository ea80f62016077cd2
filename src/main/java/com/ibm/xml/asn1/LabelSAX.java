package com.ibm.xml.asn1;

import com.ibm.util.Hex;
import com.ibm.xml.parser.AttDef;
import com.ibm.xml.parser.DTD;
import com.ibm.xml.parser.InsertableElement;
import com.ibm.xml.parser.TXDocument;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class LabelSAX extends DefaultHandler {
    /**
     * Used as namespace URI and local name in every forwarded event and attribute.
     */
    private final static String		EMPTY		 = "";
    /**
     * Receives every re-emitted event.
     */
    private ContentHandler		handler;
    private DTD				dtd;
    /**
     * Root element name, used to match the first start tag while elem is still null.
     */
    private String				dtdName;
    /**
     * Used only as a factory for the skeleton elements and text nodes.
     */
    private Document			factory;
    /**
     * Sentinel returned by tagged lookups when a tag wrapper has no element of its own yet;
     * startElement pushes an empty name stack for it instead of firing events.
     */
    private Element				dummy;
    /**
     * Created on the first implicitly tagged primitive and reused after init.
     */
    private ASN12SAX			decoder;
    /**
     * Output encoding for BIT STRING and OCTET STRING values; null passes the text on unchanged.
     */
    private String				encoding;
    /**
     * Deepest element of the skeleton tree; start events move it down, end events move it back up.
     */
    private Element				elem;
    /**
     * One stack of tag names per incoming start tag, so each incoming end tag closes exactly what
     * its start tag opened.
     */
    private Stack				elemNames;
    /**
     * Element left pending after an EXPLICIT or IMPLICIT tag wrapper matched; the next lookup must
     * name innerTypeName to claim it.
     */
    private Element				subelem;
    private String				innerTypeName;
    /**
     * Non-null only inside an IMPLICIT, CONSTRUCTED string wrapper; holds the wrapper and its open
     * segment tags.
     */
    private Stack				subeNames;
    private String				segmentTypeName;
    /**
     * tagClass, tagNum and tagging override the DTD defaults during the nested lookup in
     * findTaggedElementInDefinedGroup; null means use the DTD default.
     */
    private String				tagClass;
    private String				tagNum;
    private String				tagging;
    /**
     * Set once the matched element takes a text value; characters buffers text only while it is
     * set.
     */
    private boolean				isSimple;
    /**
     * Type, encoding attribute and bit length of the pending simple value; length is -1 when no
     * length was given.
     */
    private String				valueTypeName;
    private String				inputEncoding;
    private int				length;
    private StringBuffer			text = new StringBuffer();
    private boolean				hasText;

    /**
     * The handler is unusable until setDTD is called, since every lookup reads the DTD.
     */
    public LabelSAX(ContentHandler handler) {

	this.handler = handler;

	dtd = null;
	dtdName = null;

	factory = new TXDocument();
	dummy = factory.createElement("dummy");

	decoder = null;

	encoding = null;

	init();

    }

    /**
     * Resets the per-document parse state; handler, DTD, encoding and decoder are kept.
     */
    public void init() {

	elem = null;
	elemNames = new Stack();

	subelem = null;
	innerTypeName = null;
	subeNames = null;
	segmentTypeName = null;

	tagClass = null;
	tagNum = null;
	tagging = null;

	isSimple = false;
	valueTypeName = null;
	inputEncoding = null;
	length = -1;
	text.setLength(0);
	hasText = false;

    }

    /**
     * name is the root element the first start tag must match.
     */
    public void setDTD(DTD dtd, String name) {

	this.dtd = dtd;
	dtdName = name;

    }

    public void setEncoding(String encoding) {

	this.encoding = encoding;

    }

    public void startDocument() throws SAXException {

	handler.startDocument();

    }

    public void endDocument() throws SAXException {

	handler.endDocument();

    }

    public void startElement(String uri, String localName, String name,
			     Attributes atts) throws SAXException {

	// Text before a start tag belongs to no simple value.
	text.setLength(0);
	hasText = false;
	// Normal mode: resolve the tag against the DTD; otherwise the tag is one segment of a
	// constructed string.
	if (subeNames == null) {
	    Element el = findElement(elem, name, atts);
	    if (el == null)
		throw new SAXException("Unknown element name: " + name);

	    // A bare tag wrapper fires nothing, but still gets an empty name stack so the matching
	    // endElement pops a balanced entry.
	    if (isDummy(el)) {
		Stack nn = new Stack();
		elemNames.push(nn);
	    } else {
		// The first match becomes the root; later matches join the skeleton under the current
		// element.
		if (elem == null)
		    elem = el;
		else
		    elem.appendChild(el);
		fireStartEvents(el);
	    }
	} else {
	    // Tag names map to type names by dropping the leading underscore and turning underscores
	    // into spaces, so "_OCTET_STRING" becomes "OCTET STRING".
	    String na = name.substring(1).replace('_', ' ');
	    if (!na.equals(segmentTypeName))
		throw new SAXException("Unknown element name: " + name);
	    subeNames.push(name);

	    valueTypeName = na;
	    inputEncoding = atts.getValue("encoding");
	    // A base64 BIT STRING segment must carry its bit count in a length attribute.
	    if (inputEncoding != null && na.equals("BIT STRING"))
		length = Integer.parseInt(atts.getValue("length"));
	    isSimple = true;
	}

    }

    private boolean isDummy(Element elem) {

	return (elem == dummy);

    }

    /**
     * Walks from the matched element down its first children, firing a start event for each and
     * pushing each name, then leaves elem at the deepest one reached.
     */
    private void fireStartEvents(Element elem) throws SAXException {

	Stack nn = new Stack();

	for (;;) {
	    nn.push(elem.getTagName());
	    // A childless element that takes a simple value, or a constructed-string wrapper, has its
	    // name pushed but no start event yet: characters or endElement fire it later, after the
	    // encoding and length attributes are known. Example: a direct _INTEGER match pushes
	    // "_INTEGER" and stops here.
	    if ((isSimple && subelem == null || subeNames != null) &&
		!elem.hasChildNodes())
		break;

	    fireStartEvent(elem);
	    if (!elem.hasChildNodes())
		break;

	    elem = (Element) elem.getFirstChild();
	}

	this.elem = elem;
	elemNames.push(nn);

    }

    /**
     * Forwards the element's DOM attributes as CDATA with qualified names only and no namespace.
     */
    private void fireStartEvent(Element elem) throws SAXException {

	String na = elem.getTagName();

	AttributesImpl aa = new AttributesImpl();
	NamedNodeMap nnm = elem.getAttributes();
	if (nnm != null) {
	    int l = nnm.getLength();
	    for (int i = 0; i < l; i++) {
		Attr at = (Attr) nnm.item(i);
		aa.addAttribute(EMPTY,
				EMPTY,
				at.getName(),
				"CDATA",
				at.getValue());
	    }
	}

	handler.startElement(EMPTY, EMPTY, na, aa);

    }

    /**
     * Returns the first candidate that matches the incoming tag, or null. With no element yet the
     * root name is tried; with an element, each name the DTD may append to it, skipping the error,
     * end-of-content and #PCDATA pseudo-entries and entries whose status is false; with a pending
     * subelem, only that element's name.
     */
    private Element findElement(Element elem, String name, Attributes atts)
	throws SAXException {

	Element found = null;

	if (subelem == null) {

	    if (elem != null) {
		Hashtable ht = dtd.prepareTable(elem.getTagName());
		dtd.getAppendableElements(elem, ht);
		Enumeration en = ht.elements();
		while (en.hasMoreElements()) {
		    InsertableElement ie = (InsertableElement)
			en.nextElement();
		    if (ie.name.equals(" *ERROR* "))
			continue;
		    if (ie.name.equals(" *EOC* "))
			continue;
		    if (ie.name.equals("#PCDATA"))
			continue;
		    if (!ie.status)
			continue;
		    Element el = findElement(ie.name, name, atts);
		    if (el != null) {
			found = el;
			break;
		    }
		}
	    } else {
		Element el = findElement(dtdName, name, atts);
		if (el != null)
		    found = el;
	    }

	} else {
	    Element el = findElement(subelem.getTagName(), name, atts);
	    if (el != null)
		found = el;
	}

	return found;

    }

    /**
     * Untagged lookup applies only when no override tag class is active, no wrapper is pending and
     * the DTD declares no tagClass on the candidate.
     */
    private Element findElement(String ieName, String name, Attributes atts)
	throws SAXException {

	Element elem = null;

	if (tagClass == null && subelem == null &&
	    dtd.getAttributeDeclaration(ieName, "tagClass") == null)
	    elem = findUntaggedElement(ieName, name, atts);
	else
	    elem = findTaggedElement(ieName, name, atts);

	return elem;

    }

    /**
     * A candidate without a type attribute must itself be a built-in name such as _INTEGER; one
     * with it is a label with a fixed type.
     */
    private Element findUntaggedElement(String ieName, String name, Attributes atts)
	throws SAXException {

	Element elem = null;

	if (dtd.getAttributeDeclaration(ieName, "type") == null)
	    elem = findPlainElement(ieName, name, atts);
	else
	    elem = findLabeledElement(ieName, name, atts);

	return elem;

    }

    /**
     * The incoming name must equal ieName exactly. Simple types record value details and set
     * isSimple; NULL and constructed types just create the element; tag-class wrappers copy tagNum
     * and valueEncoding, and PRIMITIVE content is treated as an octet string. Names outside all
     * three groups throw.
     */
    private Element findPlainElement(String ieName, String name,
				     Attributes atts) throws SAXException {

	Element elem = null;

	if (ieName.equals("_BOOLEAN") ||
	    ieName.equals("_INTEGER") ||
	    ieName.equals("_ENUMERATED") ||
	    ieName.equals("_REAL") ||
	    ieName.equals("_BIT_STRING") ||
	    ieName.equals("_OCTET_STRING") ||
	    ieName.equals("_OBJECT_IDENTIFIER") ||
	    ieName.equals("_NumericString") ||
	    ieName.equals("_PrintableString") ||
	    ieName.equals("_TeletexString") ||
	    ieName.equals("_T61String") ||
	    ieName.equals("_VideotexString") ||
	    ieName.equals("_VisibleString") ||
	    ieName.equals("_ISO646String") ||
	    ieName.equals("_IA5String") ||
	    ieName.equals("_GraphicString") ||
	    ieName.equals("_GeneralString") ||
	    ieName.equals("_GeneralizedTime") ||
	    ieName.equals("_UTCTime") ||
	    ieName.equals("_ObjectDescriptor")) {
	    if (ieName.equals(name)) {
		elem = factory.createElement(ieName);
		valueTypeName = ieName.substring(1).replace('_', ' ');
		inputEncoding = atts.getValue("encoding");
		if (inputEncoding != null && ieName.equals("_BIT_STRING"))
		    length = Integer.parseInt(atts.getValue("length"));
		isSimple = true;
	    }
	} else if (ieName.equals("_NULL") ||
		   ieName.equals("_SEQUENCE") ||
		   ieName.equals("_SEQUENCE_OF") ||
		   ieName.equals("_SET") ||
		   ieName.equals("_SET_OF") ||
		   ieName.equals("_EXTERNAL")) {
	    if (ieName.equals(name))
		elem = factory.createElement(ieName);
	} else if (ieName.equals("_UNIVERSAL") ||
		   ieName.equals("_APPLICATION") ||
		   ieName.equals("_CONTEXT") ||
		   ieName.equals("_PRIVATE")) {
	    if (ieName.equals(name)) {
		elem = factory.createElement(ieName);
		elem.setAttribute("tagNum", atts.getValue("tagNum"));
		String ve = atts.getValue("valueEncoding");
		elem.setAttribute("valueEncoding", ve);
		// For a CONSTRUCTED wrapper no value is expected; its content arrives as child elements.
		if (ve.equals("PRIMITIVE")) {
		    valueTypeName = "OCTET STRING";
		    inputEncoding = atts.getValue("encoding");
		    isSimple = true;
		}
	    }
	} else
	    throw new SAXException("Unknown element name: " + ieName);

	return elem;

    }

    /**
     * Matches a DTD label whose declared type equals the incoming type name. Example: a label
     * declared with type INTEGER matches incoming "_INTEGER" and creates an element named after
     * the label.
     */
    private Element findLabeledElement(String ieName, String name,
				       Attributes atts) throws SAXException {

	Element elem = null;

	String na = name.substring(1).replace('_', ' ');

	String ty = dtd.getAttributeDeclaration(ieName,
						"type").getDefaultStringValue();
	ty = simplifyTypeName(ty);
	if (ty.equals("BOOLEAN") ||
	    ty.equals("INTEGER") ||
	    ty.equals("ENUMERATED") ||
	    ty.equals("REAL") ||
	    ty.equals("BIT STRING") ||
	    ty.equals("OCTET STRING") ||
	    ty.equals("OBJECT IDENTIFIER") ||
	    ty.equals("NumericString") ||
	    ty.equals("PrintableString") ||
	    ty.equals("T61String") ||
	    ty.equals("VideotexString") ||
	    ty.equals("VisibleString") ||
	    ty.equals("IA5String") ||
	    ty.equals("GraphicString") ||
	    ty.equals("GeneralString") ||
	    ty.equals("GeneralizedTime") ||
	    ty.equals("UTCTime") ||
	    ty.equals("ObjectDescriptor")) {
	    if (ty.equals(na)) {
		elem = factory.createElement(ieName);
		valueTypeName = ty;
		inputEncoding = atts.getValue("encoding");
		if (inputEncoding != null && ty.equals("BIT STRING"))
		    length = Integer.parseInt(atts.getValue("length"));
		isSimple = true;
	    }
	} else if (ty.equals("NULL") ||
		   ty.equals("SEQUENCE") ||
		   ty.equals("SET") ||
		   ty.equals("EXTERNAL")) {
	    if (ty.equals(na))
		elem = factory.createElement(ieName);
	} else if (ty.equals("CHOICE") ||
		   ty.equals("TAGGED") ||
		   ty.equals("DEFINED")) {
	    Element el = factory.createElement(ieName);
	    Element el_ = findElement(el, name, atts);
	    if (el_ != null) {
		if (!isDummy(el_))
		    el.appendChild(el_);
		elem = el;
	    }
	} else if (ty.equals("ANY")) {
	    elem = factory.createElement(ieName);
	    Element el = findPlainElement(name, name, atts);
	    elem.appendChild(el);
	} else
	    throw new SAXException("Unknown type name: " + ty);

	return elem;

    }

    /**
     * Folds alias spellings into one, so later comparisons need one name each; SEQUENCE OF and SET
     * OF are handled as SEQUENCE and SET.
     */
    private String simplifyTypeName(String name) {

	if (name.equals("SEQUENCE OF"))
	    name = "SEQUENCE";
	else if (name.equals("SET OF"))
	    name = "SET";
	else if (name.equals("TeletexString"))
	    name = "T61String";
	else if (name.equals("ISO646String"))
	    name = "VisibleString";

	return name;

    }

    /**
     * Picks the tagged-lookup variant by the candidate's declared type group; unknown types throw.
     */
    private Element findTaggedElement(String ieName, String name,
				      Attributes atts) throws SAXException {

	Element elem = null;

	String ty = dtd.getAttributeDeclaration(ieName,
						"type").getDefaultStringValue();
	ty = simplifyTypeName(ty);
	if (ty.equals("BOOLEAN") ||
	    ty.equals("INTEGER") ||
	    ty.equals("ENUMERATED") ||
	    ty.equals("REAL") ||
	    ty.equals("OBJECT IDENTIFIER")) {
	    elem = findTaggedElementInBooleanGroup(ieName, name, atts);
	} else if (ty.equals("BIT STRING") ||
		   ty.equals("OCTET STRING") ||
		   ty.equals("NumericString") ||
		   ty.equals("PrintableString") ||
		   ty.equals("T61String") ||
		   ty.equals("VideotexString") ||
		   ty.equals("VisibleString") ||
		   ty.equals("IA5String") ||
		   ty.equals("GraphicString") ||
		   ty.equals("GeneralString") ||
		   ty.equals("GeneralizedTime") ||
		   ty.equals("UTCTime") ||
		   ty.equals("ObjectDescriptor")) {
	    elem = findTaggedElementInBitStringGroup(ieName, name, atts);
	} else if (ty.equals("NULL") ||
		   ty.equals("SEQUENCE") ||
		   ty.equals("SET") ||
		   ty.equals("EXTERNAL")) {
	    elem = findTaggedElementInSequenceGroup(ieName, name, atts);
	} else if (ty.equals("CHOICE") ||
		   ty.equals("ANY")) {
	    elem = findTaggedElementInChoiceGroup(ieName, name, atts);
	} else if (ty.equals("TAGGED")) {
	    elem = findTaggedElementInTaggedGroup(ieName, name, atts);
	} else if (ty.equals("DEFINED")) {
	    elem = findTaggedElementInDefinedGroup(ieName, name, atts);
	} else
	    throw new SAXException("Unknown type name: " + ty);

	return elem;

    }

    /**
     * On the first call the incoming tag must be a tag-class wrapper with the same class and
     * number. EXPLICIT returns dummy and leaves subelem pending for the inner universal tag.
     * IMPLICIT also returns dummy but makes the wrapper's text an octet string, which characters
     * re-wraps with innerTypeName's tag and decodes.
     */
    private Element findTaggedElementInBooleanGroup(String ieName, String name,
						    Attributes atts)
	throws SAXException {

	Element elem = null;

	String na = name.substring(1).replace('_', ' ');
	if (subelem == null) {
	    if ((na.equals("UNIVERSAL") ||
		 na.equals("APPLICATION") ||
		 na.equals("CONTEXT") ||
		 na.equals("PRIVATE")) &&
		areSameTags(ieName, name, atts)) {
		String ty = dtd.getAttributeDeclaration(ieName,
							"type").getDefaultStringValue();
		ty = simplifyTypeName(ty);
		String ta = tagging;
		if (ta == null)
		    ta = dtd.getAttributeDeclaration(ieName,
						     "tagging").getDefaultStringValue();
		if (ta.equals("EXPLICIT")) {
		    elem = dummy;
		    subelem = factory.createElement(ieName);
		    innerTypeName = ty;
		} else if (ta.equals("IMPLICIT")) {
		    elem = dummy;
		    subelem = factory.createElement(ieName);
		    innerTypeName = ty;
		    valueTypeName = "OCTET STRING";
		    inputEncoding = atts.getValue("encoding");
		    isSimple = true;
		} else
		    throw new SAXException("Unknown tagging: " + ta);
	    }
	} else {
	    // Second call: the inner tag must name the declared type; it claims the pending element
	    // and clears the wrapper state.
	    if (na.equals(innerTypeName)) {
		elem = subelem;
		subelem = null;
		innerTypeName = null;
		valueTypeName = na;
		inputEncoding = null;
		isSimple = true;
	    }
	}

	return elem;

    }

    /**
     * Compares the wrapper's class, e.g. "_CONTEXT" becomes "CONTEXT", and its tagNum attribute
     * with the override or DTD default. Both are plain string comparisons, so "3" and "03" do not
     * match.
     */
    private boolean areSameTags(String ieName, String name, Attributes atts) {

	boolean flag = false;

	String tc = tagClass;
	if (tc == null)
	    tc = dtd.getAttributeDeclaration(ieName,
					     "tagClass").getDefaultStringValue();
	String tc_ = name.substring(1).replace('_', ' ');
	if (tc.equals(tc_)) {
	    String tn = tagNum;
	    if (tn == null)
		tn = dtd.getAttributeDeclaration(ieName,
						 "tagNum").getDefaultStringValue();
	    String tn_ = atts.getValue("tagNum");
	    if (tn.equals(tn_))
		flag = true;
	}

	return flag;

    }

    /**
     * Same as the boolean group, except IMPLICIT also accepts CONSTRUCTED content: the element is
     * returned at once and subeNames starts segment mode, so following start tags are segments of
     * the declared type joined into one value.
     */
    private Element findTaggedElementInBitStringGroup(String ieName, String name,
						      Attributes atts)
	throws SAXException {

	Element elem = null;

	String na = name.substring(1).replace('_', ' ');
	if (subelem == null) {
	    if ((na.equals("UNIVERSAL") ||
		 na.equals("APPLICATION") ||
		 na.equals("CONTEXT") ||
		 na.equals("PRIVATE")) &&
		areSameTags(ieName, name, atts)) {
		String ty = dtd.getAttributeDeclaration(ieName,
							"type").getDefaultStringValue();
		ty = simplifyTypeName(ty);
		String ta = tagging;
		if (ta == null)
		    ta = dtd.getAttributeDeclaration(ieName,
						     "tagging").getDefaultStringValue();
		if (ta.equals("EXPLICIT")) {
		    elem = dummy;
		    subelem = factory.createElement(ieName);
		    innerTypeName = ty;
		} else if (ta.equals("IMPLICIT")) {
		    String ve = atts.getValue("valueEncoding");
		    if (ve.equals("PRIMITIVE")) {
			elem = dummy;
			subelem = factory.createElement(ieName);
			innerTypeName = ty;
			valueTypeName = "OCTET STRING";
			inputEncoding = atts.getValue("encoding");
			isSimple = true;
		    } else if (ve.equals("CONSTRUCTED")) {
			elem = factory.createElement(ieName);
			subeNames = new Stack();
			subeNames.push(name);
			segmentTypeName = ty;
		    } else
			throw new SAXException("Unknown value encoding: " + ve);
		} else
		    throw new SAXException("Unknown tagging: " + ta);
	    }
	} else {
	    if (na.equals(innerTypeName)) {
		elem = subelem;
		subelem = null;
		innerTypeName = null;
		valueTypeName = na;
		// Unlike the boolean group, the inner tag keeps its encoding and bit length, since its
		// text is the value itself.
		inputEncoding = atts.getValue("encoding");
		if (inputEncoding != null && na.equals("BIT STRING"))
		    length = Integer.parseInt(atts.getValue("length"));
		isSimple = true;
	    }
	}

	return elem;

    }

    /**
     * IMPLICIT returns the element directly, since the wrapper replaces the universal tag and the
     * members follow as its children; EXPLICIT waits for the inner SEQUENCE, SET, NULL or EXTERNAL
     * tag.
     */
    private Element findTaggedElementInSequenceGroup(String ieName, String name,
						     Attributes atts)
	throws SAXException {

	Element elem = null;

	String na = name.substring(1).replace('_', ' ');
	if (subelem == null) {
	    if ((na.equals("UNIVERSAL") ||
		 na.equals("APPLICATION") ||
		 na.equals("CONTEXT") ||
		 na.equals("PRIVATE")) &&
		areSameTags(ieName, name, atts)) {
		String ta = tagging;
		if (ta == null)
		    ta = dtd.getAttributeDeclaration(ieName,
						     "tagging").getDefaultStringValue();
		if (ta.equals("EXPLICIT")) {
		    elem = dummy;
		    subelem = factory.createElement(ieName);
		    ta = dtd.getAttributeDeclaration(ieName,
						     "type").getDefaultStringValue();
		    ta = simplifyTypeName(ta);
		    innerTypeName = ta;
		} else if (ta.equals("IMPLICIT"))
		    elem = factory.createElement(ieName);
		else
		    throw new SAXException("Unknown tagging: " + ta);
	    }
	} else {
	    if (na.equals(innerTypeName)) {
		elem = subelem;
		subelem = null;
		innerTypeName = null;
	    }
	}

	return elem;

    }

    /**
     * Only EXPLICIT is accepted: the label element is returned, and its alternative is matched by
     * the next start tag against its allowed children; IMPLICIT throws.
     */
    private Element findTaggedElementInChoiceGroup(String ieName, String name,
						   Attributes atts)
	throws SAXException {

	Element elem = null;

	String na = name.substring(1).replace('_', ' ');
	if ((na.equals("UNIVERSAL") ||
	     na.equals("APPLICATION") ||
	     na.equals("CONTEXT") ||
	     na.equals("PRIVATE")) &&
	    areSameTags(ieName, name, atts)) {
	    String ta = tagging;
	    if (ta == null)
		ta = dtd.getAttributeDeclaration(ieName,
						 "tagging").getDefaultStringValue();
	    if (ta.equals("EXPLICIT"))
		elem = factory.createElement(ieName);
	    else if (ta.equals("IMPLICIT"))
		throw new SAXException("Incorrect tagging: " + "IMPLICIT");
	    else
		throw new SAXException("Unknown tagging: " + ta);
	}

	return elem;

    }

    /**
     * EXPLICIT returns the label and lets the next tag match its child. For IMPLICIT the outer tag
     * replaces the inner tag, so the inner tag's class and number are looked up and a synthetic
     * "_" + class tag with those values, plus the incoming valueEncoding and encoding, is matched
     * against the inner label.
     */
    private Element findTaggedElementInTaggedGroup(String ieName, String name,
						   Attributes atts)
	throws SAXException {

	Element elem = null;

	String na = name.substring(1).replace('_', ' ');
	if ((na.equals("UNIVERSAL") ||
	     na.equals("APPLICATION") ||
	     na.equals("CONTEXT") ||
	     na.equals("PRIVATE")) &&
	    areSameTags(ieName, name, atts)) {
	    String ta = tagging;
	    if (ta == null)
		ta = dtd.getAttributeDeclaration(ieName,
						 "tagging").getDefaultStringValue();
	    if (ta.equals("EXPLICIT"))
		elem = factory.createElement(ieName);
	    else if (ta.equals("IMPLICIT")) {
		Element el = factory.createElement(ieName);
		Hashtable ht = new Hashtable();
		findAttributeValues(ieName, ht);
		String ien = (String) ht.get("name");
		String tc = (String) ht.get("tagClass");
		tc = "_" + tc;
		AttributesImpl aa = new AttributesImpl();
		String av = (String) ht.get("tagNum");
		aa.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA", av);
		av = atts.getValue("valueEncoding");
		aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", av);
		av = atts.getValue("encoding");
		if (av != null)
		    aa.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", av);
		Element el_ = findTaggedElement(ien, tc, aa);
		if (el_ != null) {
		    if (!isDummy(el_))
			el.appendChild(el_);
		    elem = el;
		}
	    } else
		throw new SAXException("Unknown tagging: " + ta);
	}

	return elem;

    }

    /**
     * Follows the first allowed child of name: if it declares tagClass, its name, class and tagNum
     * defaults are stored in vals; untagged TAGGED or DEFINED children are followed one level
     * deeper; other built-in types leave vals empty.
     */
    private void findAttributeValues(String name, Hashtable vals)
	throws SAXException {

	String na = findNameOfInsertableElement(name);
	AttDef ad = dtd.getAttributeDeclaration(na, "tagClass");
	if (ad == null) {
	    String ty = dtd.getAttributeDeclaration(na,
						    "type").getDefaultStringValue();
	    ty = simplifyTypeName(ty);
	    if (ty.equals("BOOLEAN") ||
		ty.equals("INTEGER") ||
		ty.equals("ENUMERATED") ||
		ty.equals("REAL") ||
		ty.equals("BIT STRING") ||
		ty.equals("OCTET STRING") ||
		ty.equals("NULL") ||
		ty.equals("SEQUENCE") ||
		ty.equals("SET") ||
		ty.equals("CHOICE") ||
		ty.equals("ANY") ||
		ty.equals("OBJECT IDENTIFIER") ||
		ty.equals("NumericString") ||
		ty.equals("PrintableString") ||
		ty.equals("T61String") ||
		ty.equals("VideotexString") ||
		ty.equals("VisibleString") ||
		ty.equals("IA5String") ||
		ty.equals("GraphicString") ||
		ty.equals("GeneralString") ||
		ty.equals("GeneralizedTime") ||
		ty.equals("UTCTime") ||
		ty.equals("EXTERNAL") ||
		ty.equals("ObjectDescriptor")) {
	    } else if (ty.equals("TAGGED") ||
		       ty.equals("DEFINED"))
		findAttributeValues(na, vals);
	    else
		throw new SAXException("Unknown type name: " + ty);
	} else {
	    vals.put("name", na);

	    String tc = ad.getDefaultStringValue();
	    vals.put("tagClass", tc);

	    String tn = dtd.getAttributeDeclaration(na,
						    "tagNum").getDefaultStringValue();
	    vals.put("tagNum", tn);
	}

    }

    /**
     * Returns the first real child name the enumeration yields for a fresh empty element of that
     * name, or null when there is none.
     */
    private String findNameOfInsertableElement(String name) {

	String name_ = null;

	Element el = factory.createElement(name);
	Hashtable ht = dtd.prepareTable(name);
	dtd.getAppendableElements(el, ht);
	Enumeration en = ht.elements();
	while (en.hasMoreElements()) {
	    InsertableElement ie = (InsertableElement) en.nextElement();
	    if (ie.name.equals(" *ERROR* "))
		continue;
	    if (ie.name.equals(" *EOC* "))
		continue;
	    if (ie.name.equals("#PCDATA"))
		continue;
	    if (!ie.status)
		continue;
	    name_ = ie.name;
	    break;
	}

	return name_;

    }

    /**
     * Like the tagged group, but the IMPLICIT lookup runs over the label's allowed children. When
     * the referenced definition carries no tag, the outer class, number and IMPLICIT tagging are
     * installed as overrides so that lookup compares against them; they are cleared again right
     * after.
     */
    private Element findTaggedElementInDefinedGroup(String ieName, String name,
						    Attributes atts)
	throws SAXException {

	Element elem = null;

	String na = name.substring(1).replace('_', ' ');
	if ((na.equals("UNIVERSAL") ||
	     na.equals("APPLICATION") ||
	     na.equals("CONTEXT") ||
	     na.equals("PRIVATE")) &&
	    areSameTags(ieName, name, atts)) {
	    String ta = tagging;
	    if (ta == null)
		ta = dtd.getAttributeDeclaration(ieName,
						 "tagging").getDefaultStringValue();
	    if (ta.equals("EXPLICIT"))
		elem = factory.createElement(ieName);
	    else if (ta.equals("IMPLICIT")) {
		Element el = factory.createElement(ieName);
		Hashtable ht = new Hashtable();
		findAttributeValues(ieName, ht);
		Element el_ = null;
		String tc = (String) ht.get("tagClass");
		if (tc == null) {
		    tagClass = na;
		    tagNum = atts.getValue("tagNum");
		    tagging = "IMPLICIT";
		    el_ = findElement(el, name, atts);
		    tagClass = null;
		    tagNum = null;
		    tagging = null;
		} else {
		    tc = "_" + tc;
		    AttributesImpl aa = new AttributesImpl();
		    String av = (String) ht.get("tagNum");
		    aa.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA", av);
		    av = atts.getValue("valueEncoding");
		    aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", av);
		    av = atts.getValue("encoding");
		    if (av != null)
			aa.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", av);
		    el_ = findElement(el, tc, aa);
		}
		if (el_ != null) {
		    if (!isDummy(el_))
			el.appendChild(el_);
		    elem = el;
		}
	    } else
		throw new SAXException("Unknown tagging: " + ta);
	}

	return elem;

    }

    /**
     * Buffered text is flushed first, so a simple value reaches the handler before its end tags.
     */
    public void endElement(String uri, String localName, String name)
	throws SAXException {

	characters(null, 0, 0);

	if (subeNames == null) {
	    fireEndEvents();
	} else {
	    // Segment mode ends when the wrapper's own end tag pops the last name; only then is the
	    // wrapper's start event fired with the joined, possibly re-encoded text, and the wrapper
	    // closed.
	    subeNames.pop();
	    if (subeNames.empty()) {
		// Each segment's text was appended to this first text child by characters.
		String st = elem.getFirstChild().getNodeValue();
		if (segmentTypeName.equals("BIT STRING") ||
		    segmentTypeName.equals("OCTET STRING")) {
		    if (encoding != null) {
			elem.setAttribute("encoding", encoding);
			if (segmentTypeName.equals("BIT STRING"))
			    elem.setAttribute("length",
					      String.valueOf(st.length()));
			st = encodeString(st, segmentTypeName, encoding);
		    }
		}

		fireStartEvent(elem);

		char[] cc = st.toCharArray();
		handler.characters(cc, 0, cc.length);

		fireEndEvents();

		subeNames = null;
		segmentTypeName = null;
	    }
	}

    }

    /**
     * Pops the names pushed for the matching start tag, innermost first, while elem climbs the
     * same path. Each element must be complete per the DTD; its children are dropped, but it stays
     * in its parent so the DTD still sees it when the parent's next child is sought.
     */
    private void fireEndEvents() throws SAXException {

	Stack nn = (Stack) elemNames.pop();
	while (!nn.empty()) {

	    if (!isComplete(elem))
		throw new SAXException("Incomplete node: " + elem.getTagName());
	    removeChildren(elem);

	    elem = (Element) elem.getParentNode();

	    handler.endElement(EMPTY, EMPTY, (String) nn.pop());

	}

    }

    /**
     * The end-of-content entry's status tells whether the content model may end here.
     */
    private boolean isComplete(Element elem) {

	Hashtable ht = dtd.prepareTable(elem.getTagName());
	dtd.getAppendableElements(elem, ht);
	InsertableElement ie = (InsertableElement) ht.get(" *EOC* ");

	return ie.status;

    }

    private void removeChildren(Node node) {

	Node nd0 = node.getFirstChild();
	Node nd1 = null;
	while (nd0 != null) {
	    nd1 = nd0.getNextSibling();
	    node.removeChild(nd0);
	    nd0 = nd1;
	}

    }

    public void characters(char[] chars, int start, int length)
	throws SAXException {

	// The text of a simple value may come in several calls: it is gathered here, and endElement
	// hands it on once, with chars null, an empty value too.
	if (isSimple && chars != null) {
	    text.append(chars, start, length);
	    hasText = true;
	} else if (chars == null && hasText) {
	    isSimple = false;
	    hasText = false;
	    String st = text.toString();
	    text.setLength(0);
	    if (subeNames == null) {
		// Ordinary simple value: base64 input is decoded, using the bit length for BIT STRING,
		// then re-encoded if an output encoding is set. The encoding and length attributes are set
		// before the delayed start event fires at the end.
		if (subelem == null) {
		    if (valueTypeName.equals("BIT STRING") ||
			valueTypeName.equals("OCTET STRING")) {
			if (inputEncoding != null)
			    st = decodeString(st, valueTypeName, inputEncoding, this.length);
			if (encoding != null) {
			    elem.setAttribute("encoding", encoding);
			    if (valueTypeName.equals("BIT STRING"))
				elem.setAttribute("length",
						  String.valueOf(st.length()));
			    st = encodeString(st, valueTypeName, encoding);
			}
			valueTypeName = null;
			inputEncoding = null;
			this.length = -1;
		    }

		    // The value is kept as a child of elem until fireEndEvents removes it.
		    Text tx = factory.createTextNode(st);
		    elem.appendChild(tx);

		    fireStartEvent(elem);

		    char[] cc = st.toCharArray();
		    handler.characters(cc, 0, cc.length);
		} else {
		    // Implicitly tagged primitive: the text, base64 decoded if needed, is read as hex
		    // bytes, given the inner type's tag and length, and decoded. The decoder reports to
		    // this handler, whose next lookup claims the pending subelem.
		    if (decoder == null) {
			decoder = new ASN12SAX(this);
			decoder.setPartialDecoding(true);
		    } else
			decoder.init();
		    if (valueTypeName.equals("OCTET STRING")) {
			if (inputEncoding != null)
			    st = decodeString(st, valueTypeName, inputEncoding, -1);
			valueTypeName = null;
			inputEncoding = null;
		    }
		    byte[] bb = Hex.toByteArray(st);
		    // innerTypeName is the declared inner type recorded when the EXPLICIT tag was matched; its
		    // universal tag number becomes the first byte.
		    bb = addTagAndLengthFields(bb, innerTypeName);
		    decoder.setByteArray(bb);
		    decoder.start();
		}
	    } else {
		// Segment of a constructed string: each segment is decoded on its own and appended to the
		// wrapper's single text node; output encoding is applied once to the whole in endElement.
		if (valueTypeName.equals("BIT STRING") ||
		    valueTypeName.equals("OCTET STRING")) {
		    if (inputEncoding != null)
			st = decodeString(st, valueTypeName, inputEncoding, this.length);
		    valueTypeName = null;
		    inputEncoding = null;
		    this.length = -1;
		}

		Text tx = (Text) elem.getFirstChild();
		if (tx == null) {
		    tx = factory.createTextNode(st);
		    elem.appendChild(tx);
		} else
		    tx.appendData(st);
	    }
	}

    }

    /**
     * Only base64 is accepted; len is the bit count for BIT STRING and -1 when none is known.
     */
    private String decodeString(String str, String name, String enc, int len)
	throws SAXException {

	String result = null;

	if (name.equals("BIT STRING")) {
	    if (enc.equals("base64"))
		result = Base64.decodeBitString(str, len);
	    else
		throw new SAXException("Unknown encoding: " + enc);
	} else if (name.equals("OCTET STRING")) {
	    if (enc.equals("base64"))
		result = Base64.decodeOctetString(str);
	    else
		throw new SAXException("Unknown encoding: " + enc);
	} else
	    throw new SAXException("Unknown type name: " + name);

	return result;

    }

    /**
     * Only base64 is accepted, for BIT STRING and OCTET STRING only.
     */
    private String encodeString(String str, String name, String enc)
	throws SAXException {

	String result = null;

	if (name.equals("BIT STRING")) {
	    if (enc.equals("base64"))
		result = Base64.encodeBitString(str);
	    else
		throw new SAXException("Unknown encoding: " + enc);
	} else if (name.equals("OCTET STRING")) {
	    if (enc.equals("base64"))
		result = Base64.encodeOctetString(str);
	    else
		throw new SAXException("Unknown encoding: " + enc);
	} else
	    throw new SAXException("Unknown type name: " + name);

	return result;

    }

    /**
     * Builds tag, definite length and value. Example: 3 bytes of INTEGER give 0x02 0x03 followed
     * by the bytes. A type with no tag in toTag makes the result null.
     */
    private byte[] addTagAndLengthFields(byte[] value, String name) {

	byte[] tlv = null;

	byte[] tt = new byte[1];
	tt[0] = toTag(name);
	if (tt[0] == 0) tt = null;

	byte[] ll = null;
	// Short form: one length byte for values up to 127 bytes.
	if (value.length < 128) {
	    ll = new byte[1];
	    ll[0] = (byte) value.length;
	} else {
	    // Lengths of 128 or more use the long form: 0x80 ORed with the count of length bytes, then
	    // those bytes big-endian. Example: 300 gives 0x82 0x01 0x2C. BigInteger may add a leading
	    // zero byte for values whose top bit is set, e.g. 200 gives 0x82 0x00 0xC8.
	    BigInteger bi = new BigInteger(String.valueOf(value.length));
	    byte[] ll_ = bi.toByteArray();
	    byte l_ = (byte) (0x80 | ll_.length);
	    ll = insertByte(l_, ll_);
	}

	if (tt != null && ll != null)
	    tlv = concatByteArrays(tt, concatByteArrays(ll, value));

	return tlv;

    }

    /**
     * Maps a type name to its single-byte universal tag number, e.g. INTEGER gives 0x02 and
     * SEQUENCE 0x10; any other name, such as CHOICE or ANY, gives 0.
     */
    private byte toTag(String name) {

	byte tag = 0;
	if (name.equals("BOOLEAN")) {
	    tag = 0x01;
	} else if (name.equals("INTEGER")) {
	    tag = 0x02;
	} else if (name.equals("BIT STRING")) {
	    tag = 0x03;
	} else if (name.equals("OCTET STRING")) {
	    tag = 0x04;
	} else if (name.equals("NULL")) {
	    tag = 0x05;
	} else if (name.equals("OBJECT IDENTIFIER")) {
	    tag = 0x06;
	} else if (name.equals("ObjectDescriptor")) {
	    tag = 0x07;
	} else if (name.equals("EXTERNAL")) {
	    tag = 0x08;
	} else if (name.equals("REAL")) {
	    tag = 0x09;
	} else if (name.equals("ENUMERATED")) {
	    tag = 0x0a;
	} else if (name.equals("SEQUENCE")) {
	    tag = 0x10;
	} else if (name.equals("SET")) {
	    tag = 0x11;
	} else if (name.equals("NumericString")) {
	    tag = 0x12;
	} else if (name.equals("PrintableString")) {
	    tag = 0x13;
	} else if (name.equals("T61String")) {
	    tag = 0x14;
	} else if (name.equals("VideotexString")) {
	    tag = 0x15;
	} else if (name.equals("IA5String")) {
	    tag = 0x16;
	} else if (name.equals("UTCTime")) {
	    tag = 0x17;
	} else if (name.equals("GeneralizedTime")) {
	    tag = 0x18;
	} else if (name.equals("GraphicString")) {
	    tag = 0x19;
	} else if (name.equals("VisibleString")) {
	    tag = 0x1a;
	} else if (name.equals("GeneralString")) {
	    tag = 0x1b;
	}

	return tag;

    }

    /**
     * Returns a new array with aByt first, then all of byts.
     */
    private byte[] insertByte(byte aByt, byte[] byts) {

	byte[] byts_ = new byte[byts.length + 1];

	byts_[0] = aByt;
	int l = byts.length;
	for (int i = 0; i < l; ++i) {
	    byts_[i + 1] = byts[i];
	}

	return byts_;

    }

    /**
     * Returns a new array holding byts0 followed by byts1.
     */
    private byte[] concatByteArrays(byte[] byts0, byte[] byts1) {

	byte[] byts_ = new byte[byts0.length + byts1.length];

	int j = 0;
	int l = byts0.length;
	for (int i = 0; i < l; ++i) {
	    byts_[j] = byts0[i];
	    ++j;
	}
	l = byts1.length;
	for (int i = 0; i < l; ++i) {
	    byts_[j] = byts1[i];
	    ++j;
	}

	return byts_;

    }

}
