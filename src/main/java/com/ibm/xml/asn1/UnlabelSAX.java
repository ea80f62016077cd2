/*
 * Rewrites a SAX stream of ASN.1 values, whose elements are labelled with type, tagClass, tagging
 * and tagNum attributes, into unlabelled elements named after universal types or tag classes, and
 * sends them to a downstream ContentHandler. startElement routes each input element by whether it
 * has a type attribute and whether it has a tagClass attribute; elements without a type pass
 * through as already unlabelled. For every input element one Stack of output names is pushed on
 * typeNames, and endElement pops it and closes those names innermost first, so start and end calls
 * must stay balanced. Simple values are buffered by characters and only opened at endElement,
 * where BIT STRING and OCTET STRING text may be base64-decoded and re-encoded, and implicitly
 * tagged values become hex content octets through SAX2ASN1. An implicit tag on CHOICE, ANY, TAGGED
 * or DEFINED waits in elems until the next child consumes it.
 */
package com.ibm.xml.asn1;

import com.ibm.util.Hex;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parse state lives in instance fields, so one instance follows one stream at a time; init
 * clears that state before another document if a parse stopped part way.
 */
public class UnlabelSAX extends DefaultHandler {

  /**
   * Used as namespace URI and local name on every forwarded event, so the downstream sees only
   * qualified names.
   */
  private static final String EMPTY = "";
  private ContentHandler handler;
  /**
   * Created on the first implicitly tagged simple value and reused afterwards, reset through init
   * each time.
   */
  private SAX2ASN1 encoder;
  /**
   * Output encoding for BIT STRING and OCTET STRING text and for implicit content octets; null
   * leaves the decoded text as is. encodeString accepts only "base64", and init does not reset
   * this field.
   */
  private String encoding;

  /**
   * One Stack per open input element, listing the output element names to end when it closes; an
   * empty Stack means that input element opened nothing.
   */
  private Stack typeNames;
  /**
   * Non-null only while an implicitly tagged simple value is open; holds its universal type name,
   * which selects the implicit path in endElement and names the encoder element.
   */
  private String typeName;
  // pending tag class / attributes pairs of implicitly tagged CHOICE-like types
  private Vector elems;

  /**
   * True from the start to the end of a simple element; simple elements have no element children,
   * so one flag is enough.
   */
  private boolean isSimple;
  /**
   * Collects text across several characters calls, since SAX may split one text node.
   */
  private StringBuffer charBuf;
  /**
   * Universal type of the buffered text and the encoding its input text arrived in; both are
   * cleared once a BIT STRING or OCTET STRING has been handled.
   */
  private String simpleTypeName, simpleEncoding;
  /**
   * The length attribute of a base64 BIT STRING input, -1 when none was read.
   */
  private int length;
  /**
   * Name and attributes of the deferred output start element; it is only emitted at endElement so
   * encoding and length attributes can still be added.
   */
  private String elemName;
  private AttributesImpl attList;

  public UnlabelSAX(ContentHandler handler) {

    this.handler = handler;
    encoder = null;
    encoding = null;
    // init leaves encoding alone, so it is set to null here before the rest of the state is reset.
    init();
  }

  /**
   * Resets per-document state only; the chosen output encoding and the reusable encoder survive.
   */
  public void init() {

    typeNames = new Stack();
    typeName = null;
    elems = new Vector();

    isSimple = false;
    charBuf = null;
    simpleTypeName = null;
    simpleEncoding = null;
    length = -1;
  }

  /**
   * Takes effect for values whose endElement runs after this call.
   */
  public void setEncoding(String encoding) {

    this.encoding = encoding;
  }

  public void startDocument() throws SAXException {

    handler.startDocument();
  }

  public void endDocument() throws SAXException {

    handler.endDocument();
  }

  /**
   * An element without a type attribute is taken as already unlabelled; one with a type but no
   * tagClass carries its universal tag only.
   */
  public void startElement(String uri, String localName,
    String name, Attributes atts) throws SAXException {

    String ty = atts.getValue("type");
    if (ty == null) startPlainElement(name, atts);
    else {
      String tc = atts.getValue("tagClass");
      if (tc == null) startElementWithNoTag(atts);
      else startElementWithTag(atts);
    }
  }

  /**
   * Names the output after the input element itself; input attributes are dropped except those
   * each group reads.
   */
  private void startPlainElement(String name, Attributes atts)
    throws SAXException {

    if (name.equals("_BOOLEAN") ||
        name.equals("_INTEGER") ||
        name.equals("_ENUMERATED") ||
        name.equals("_REAL") ||
        name.equals("_BIT_STRING") ||
        name.equals("_OCTET_STRING") ||
        name.equals("_OBJECT_IDENTIFIER") ||
        name.equals("_NumericString") ||
        name.equals("_PrintableString") ||
        name.equals("_TeletexString") ||
        name.equals("_T61String") ||
        name.equals("_VideotexString") ||
        name.equals("_VisibleString") ||
        name.equals("_ISO646String") ||
        name.equals("_IA5String") ||
        name.equals("_GraphicString") ||
        name.equals("_GeneralString") ||
        name.equals("_GeneralizedTime") ||
        name.equals("_UTCTime") ||
        name.equals("_ObjectDescriptor"))
           startBooleanGroup(name, atts);
    else if (   name.equals("_NULL") ||
             name.equals("_SEQUENCE") ||
             name.equals("_SEQUENCE_OF") ||
             name.equals("_SET") ||
             name.equals("_SET_OF") ||
             name.equals("_EXTERNAL"))
             startSequenceGroup(name, atts);
    else if (name.equals("_UNIVERSAL") ||
             name.equals("_APPLICATION") ||
             name.equals("_CONTEXT") ||
             name.equals("_PRIVATE"))
             startUniversalGroup(name, atts);
    else
      throw new SAXException("Unknown element name: " + name);

    // The name goes on the Stack even for simple types whose start is still deferred, because
    // endElement emits the start before popping.
    Stack tt = new Stack();
    tt.push(name);
    typeNames.push(tt);
  }

  private void startBooleanGroup(String name, Attributes atts)
    throws SAXException {

    isSimple = true;
    charBuf = new StringBuffer();

    // Rebuilds the type name from the element name, e.g. "_BIT_STRING" gives "BIT STRING" and
    // "_T61String" gives "T61String".
    simpleTypeName = name.substring(1).replace('_', ' ');
    String en = atts.getValue("encoding");
    if (en != null) {
      simpleEncoding = en;
      // The bit length is only read when the text is encoded, since decodeString needs it for a
      // base64 BIT STRING.
      if (name.equals("_BIT_STRING"))
        length = Integer.parseInt(atts.getValue("length"));
    }

    elemName = name;
    // Starts empty so the output carries only the encoding and length added at the end.
    attList = new AttributesImpl();
  }

  private void startSequenceGroup(String name, Attributes atts)
    throws SAXException {

    // Opened at once with no attributes; its children arrive as their own elements.
    Attributes aa = new AttributesImpl();
    handler.startElement(EMPTY, EMPTY, name, aa);
  }

  private void startUniversalGroup(String name, Attributes atts)
    throws SAXException {

    String ve = atts.getValue("valueEncoding");
    // A PRIMITIVE universal-class element is buffered as raw octets, so the OCTET STRING decode
    // and re-encode steps apply to its text.
    if (ve.equals("PRIMITIVE")) {
      isSimple = true;
      charBuf = new StringBuffer();

      simpleTypeName = "OCTET STRING";
      simpleEncoding = atts.getValue("encoding");

      elemName = name;
      attList = new AttributesImpl();
      attList.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA",
        atts.getValue("tagNum"));
      attList.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", ve);
    } else if (ve.equals("CONSTRUCTED")) {
      AttributesImpl aa = new AttributesImpl();
      aa.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA",
        atts.getValue("tagNum"));
      aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", ve);
      handler.startElement(EMPTY, EMPTY, name, aa);
    } else
      throw new SAXException("Unknown value encoding: " + ve);
  }

  private void startElementWithNoTag(Attributes atts)
    throws SAXException {

    String ty = atts.getValue("type");
    if (ty.equals("BOOLEAN") ||
        ty.equals("INTEGER") ||
        ty.equals("ENUMERATED") ||
        ty.equals("REAL") ||
        ty.equals("BIT STRING") ||
        ty.equals("OCTET STRING") ||
        ty.equals("OBJECT IDENTIFIER") ||
        ty.equals("NumericString") ||
        ty.equals("PrintableString") ||
        ty.equals("TeletexString") ||
        ty.equals("T61String") ||
        ty.equals("VideotexString") ||
        ty.equals("VisibleString") ||
        ty.equals("ISO646String") ||
        ty.equals("IA5String") ||
        ty.equals("GraphicString") ||
        ty.equals("GeneralString") ||
        ty.equals("GeneralizedTime") ||
        ty.equals("UTCTime") ||
        ty.equals("ObjectDescriptor")) startBooleanGroupWithNoTag(atts);
    else if (ty.equals("NULL")) startNullGroupWithNoTag(atts);
    else if (ty.equals("SEQUENCE") ||
             ty.equals("SEQUENCE OF") ||
             ty.equals("SET") ||
             ty.equals("SET OF") ||
             ty.equals("EXTERNAL")) startSequenceGroupWithNoTag(atts);
    else if (ty.equals("CHOICE") ||
             ty.equals("ANY") ||
             ty.equals("TAGGED") ||
             ty.equals("DEFINED")) startChoiceGroupWithNoTag(atts);
    else
      throw new SAXException("Unknown type: " + ty);
  }

  /**
   * Starts a simple value carrying only its universal tag, or the pending implicit tag of an
   * enclosing CHOICE if one waits in elems.
   */
  private void startBooleanGroupWithNoTag(Attributes atts)
    throws SAXException {

    isSimple = true;
    charBuf = new StringBuffer();

    Stack tt = new Stack();
    if (elems.isEmpty()) {
      String ty = atts.getValue("type");

      simpleTypeName = ty;
      String en = atts.getValue("encoding");
      if (en != null) {
        simpleEncoding = en;
        if (ty.equals("BIT STRING"))
          length = Integer.parseInt(atts.getValue("length"));
      }

      // Output name from the type, e.g. "OBJECT IDENTIFIER" gives "_OBJECT_IDENTIFIER".
      ty = "_" + ty.replace(' ', '_');

      elemName = ty;
      attList = new AttributesImpl();
      tt.push(ty);
    } else {
      // The last two entries of elems are a tag class name and its attributes, added in that
      // order; removing at i twice takes both because the second shifts down into i.
      int i = elems.size() - 2;
      String tc = (String)elems.elementAt(i);
      elems.removeElementAt(i);
      AttributesImpl aa = (AttributesImpl)elems.elementAt(i);
      elems.removeElementAt(i);

      String ty = atts.getValue("type");
      // Setting typeName sends this value down the implicit path in endElement, so its text
      // becomes content octets under the tag class name.
      typeName = ty;
      simpleTypeName = ty;
      String en = atts.getValue("encoding");
      if (en != null) {
        simpleEncoding = en;
        if (ty.equals("BIT STRING"))
          length = Integer.parseInt(atts.getValue("length"));
      }

      elemName = tc;
      aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "PRIMITIVE");
      attList = aa;
      tt.push(tc);
    }
    typeNames.push(tt);
  }

  /**
   * NULL shares the constructed path but is marked PRIMITIVE, since it has no content.
   */
  private void startNullGroupWithNoTag(Attributes atts)
    throws SAXException {

    startSequenceGroupWithNoTag(atts, "PRIMITIVE");
  }

  private void startSequenceGroupWithNoTag(Attributes atts)
    throws SAXException {

    startSequenceGroupWithNoTag(atts, "CONSTRUCTED");
  }

  private void startSequenceGroupWithNoTag(Attributes atts, String enc)
    throws SAXException {

    Stack tt = new Stack();
    // Without a pending tag the universal element opens at once; with one, the tag class element
    // opened in the else branch replaces it.
    if (elems.isEmpty()) {
      String ty = atts.getValue("type");
      ty = "_" + ty.replace(' ', '_');

      Attributes aa = new AttributesImpl();
      handler.startElement(EMPTY, EMPTY, ty, aa);
      tt.push(ty);
    } else {
      int i = elems.size() - 2;
      String tc = (String)elems.elementAt(i);
      elems.removeElementAt(i);
      AttributesImpl aa = (AttributesImpl)elems.elementAt(i);
      elems.removeElementAt(i);
      aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", enc);
      handler.startElement(EMPTY, EMPTY, tc, aa);
      tt.push(tc);
    }
    typeNames.push(tt);
  }

  /**
   * Nothing is emitted; the empty Stack keeps the push and pop balanced, and any pending implicit
   * tag stays in elems for the chosen child.
   */
  private void startChoiceGroupWithNoTag(Attributes atts) {

    Stack tt = new Stack();
    typeNames.push(tt);
  }

  private void startElementWithTag(Attributes atts)
    throws SAXException {

    String ty = atts.getValue("type");
    if (ty.equals("BOOLEAN") ||
        ty.equals("INTEGER") ||
        ty.equals("ENUMERATED") ||
        ty.equals("REAL") ||
        ty.equals("BIT STRING") ||
        ty.equals("OCTET STRING") ||
        ty.equals("OBJECT IDENTIFIER") ||
        ty.equals("NumericString") ||
        ty.equals("PrintableString") ||
        ty.equals("TeletexString") ||
        ty.equals("T61String") ||
        ty.equals("VideotexString") ||
        ty.equals("VisibleString") ||
        ty.equals("ISO646String") ||
        ty.equals("IA5String") ||
        ty.equals("GraphicString") ||
        ty.equals("GeneralString") ||
        ty.equals("GeneralizedTime") ||
        ty.equals("UTCTime") ||
        ty.equals("ObjectDescriptor")) startBooleanGroupWithTag(atts);
    else if (ty.equals("NULL")) startNullGroupWithTag(atts);
    else if (ty.equals("SEQUENCE") ||
             ty.equals("SEQUENCE OF") ||
             ty.equals("SET") ||
             ty.equals("SET OF") ||
             ty.equals("EXTERNAL")) startSequenceGroupWithTag(atts);
    else if (ty.equals("CHOICE") ||
             ty.equals("ANY") ||
             ty.equals("TAGGED") ||
             ty.equals("DEFINED")) startChoiceGroupWithTag(atts);
    else
      throw new SAXException("Unknown type: " + ty);
  }

  /**
   * Handles EXPLICIT and IMPLICIT tagging, each with or without a pending implicit tag from an
   * enclosing CHOICE.
   */
  private void startBooleanGroupWithTag(Attributes atts)
    throws SAXException {

    isSimple = true;
    charBuf = new StringBuffer();

    Stack tt = new Stack();
    if (elems.isEmpty()) {
      String tc = atts.getValue("tagClass");
      // The tag class gets an underscore prefix, e.g. "CONTEXT" gives "_CONTEXT", one of the names
      // startPlainElement also accepts.
      tc = "_" + tc;
      String ta = atts.getValue("tagging");
      // Explicit tagging opens the tag class element now as CONSTRUCTED and defers the inner
      // universal element, so the Stack ends up holding both.
      if (ta.equals("EXPLICIT")) {
        AttributesImpl aa = new AttributesImpl();
        aa.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA",
          atts.getValue("tagNum"));
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "CONSTRUCTED");
        handler.startElement(EMPTY, EMPTY, tc, aa);
        tt.push(tc);

        String ty = atts.getValue("type");

        simpleTypeName = ty;
        String en = atts.getValue("encoding");
        if (en != null) {
          simpleEncoding = en;
          if (ty.equals("BIT STRING"))
            length = Integer.parseInt(atts.getValue("length"));
        }

        ty = "_" + ty.replace(' ', '_');

        elemName = ty;
        // The same attribute object is cleared after the outer start and reused for the inner
        // element, which then has no attributes.
        aa.clear();
        attList = aa;
        tt.push(ty);
      } else if (ta.equals("IMPLICIT")) {
        String ty = atts.getValue("type");
        typeName = ty;
        simpleTypeName = ty;
        String en = atts.getValue("encoding");
        if (en != null) {
          simpleEncoding = en;
          if (ty.equals("BIT STRING"))
            length = Integer.parseInt(atts.getValue("length"));
        }

        elemName = tc;
        AttributesImpl aa = new AttributesImpl();
        aa.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA",
          atts.getValue("tagNum"));
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "PRIMITIVE");
        attList = aa;
        tt.push(tc);
      } else
        throw new SAXException("Unknown tagging: " + ta);
    } else {
      // A pending implicit tag wins: this element's own tagClass and tagNum are not used, only its
      // tagging mode decides the shape.
      int i = elems.size() - 2;
      String tc = (String)elems.elementAt(i);
      elems.removeElementAt(i);
      AttributesImpl aa = (AttributesImpl)elems.elementAt(i);
      elems.removeElementAt(i);

      String ta = atts.getValue("tagging");
      // Explicit under a pending implicit tag: the pending tag opens CONSTRUCTED around the
      // universal element, which stays deferred.
      if (ta.equals("EXPLICIT")) {
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "CONSTRUCTED");
        handler.startElement(EMPTY, EMPTY, tc, aa);
        tt.push(tc);

        String ty = atts.getValue("type");

        simpleTypeName = ty;
        String en = atts.getValue("encoding");
        if (en != null) {
          simpleEncoding = en;
          if (ty.equals("BIT STRING"))
            length = Integer.parseInt(atts.getValue("length"));
        }

        ty = "_" + ty.replace(' ', '_');

        elemName = ty;
        aa.clear();
        attList = aa;
        tt.push(ty);
      } else if (ta.equals("IMPLICIT")) {
        String ty = atts.getValue("type");
        typeName = ty;
        simpleTypeName = ty;
        String en = atts.getValue("encoding");
        if (en != null) {
          simpleEncoding = en;
          if (ty.equals("BIT STRING"))
            length = Integer.parseInt(atts.getValue("length"));
        }

        elemName = tc;
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "PRIMITIVE");
        attList = aa;
        tt.push(tc);
      } else
        throw new SAXException("Unknown tagging: " + ta);
    }
    typeNames.push(tt);
  }

  private void startNullGroupWithTag(Attributes atts)
    throws SAXException {

    startSequenceGroupWithTag(atts, "PRIMITIVE");
  }

  private void startSequenceGroupWithTag(Attributes atts)
    throws SAXException {

    startSequenceGroupWithTag(atts, "CONSTRUCTED");
  }

  /**
   * Same four cases for constructed types and NULL; enc is the valueEncoding written when the tag
   * replaces the universal tag.
   */
  private void startSequenceGroupWithTag(Attributes atts, String enc)
    throws SAXException {

    Stack tt = new Stack();
    if (elems.isEmpty()) {
      String tc = atts.getValue("tagClass");
      tc = "_" + tc;
      String ta = atts.getValue("tagging");
      if (ta.equals("EXPLICIT")) {
        AttributesImpl aa = new AttributesImpl();
        aa.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA",
          atts.getValue("tagNum"));
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "CONSTRUCTED");
        handler.startElement(EMPTY, EMPTY, tc, aa);
        tt.push(tc);

        // Explicit tagging opens both the tag class element and the universal element immediately,
        // since children follow.
        String ty = atts.getValue("type");
        ty = "_" + ty.replace(' ', '_');

        aa.clear();
        handler.startElement(EMPTY, EMPTY, ty, aa);
        tt.push(ty);
      } else if (ta.equals("IMPLICIT")) {
        AttributesImpl aa = new AttributesImpl();
        aa.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA",
          atts.getValue("tagNum"));
        // Implicit tagging opens only the tag class element; enc says whether content follows.
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", enc);
        handler.startElement(EMPTY, EMPTY, tc, aa);
        tt.push(tc);
      } else
        throw new SAXException("Unknown tagging: " + ta);
    } else {
      int i = elems.size() - 2;
      String tc = (String)elems.elementAt(i);
      elems.removeElementAt(i);
      AttributesImpl aa = (AttributesImpl)elems.elementAt(i);
      elems.removeElementAt(i);

      String ta = atts.getValue("tagging");
      if (ta.equals("EXPLICIT")) {
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "CONSTRUCTED");
        handler.startElement(EMPTY, EMPTY, tc, aa);
        tt.push(tc);

        String ty = atts.getValue("type");
        ty = "_" + ty.replace(' ', '_');

        aa.clear();
        handler.startElement(EMPTY, EMPTY, ty, aa);
        tt.push(ty);
      } else if (ta.equals("IMPLICIT")) {
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", enc);
        handler.startElement(EMPTY, EMPTY, tc, aa);
        tt.push(tc);
      } else
        throw new SAXException("Unknown tagging: " + ta);
    }
    typeNames.push(tt);
  }

  private void startChoiceGroupWithTag(Attributes atts)
    throws SAXException {

    Stack tt = new Stack();
    if (elems.isEmpty()) {
      String tc = atts.getValue("tagClass");
      tc = "_" + tc;
      String ta = atts.getValue("tagging");
      // Explicit tagging opens the tag class element now; the chosen alternative follows inside
      // it.
      if (ta.equals("EXPLICIT")) {
        AttributesImpl aa = new AttributesImpl();
        aa.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA",
          atts.getValue("tagNum"));
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "CONSTRUCTED");
        handler.startElement(EMPTY, EMPTY, tc, aa);
        tt.push(tc);
      } else if (ta.equals("IMPLICIT")) {
        // Implicit tagging emits nothing; the tag class name and tagNum wait in elems for the
        // alternative, which adds valueEncoding since only it knows primitive or constructed.
        elems.addElement(tc);
        AttributesImpl aa = new AttributesImpl();
        aa.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA",
          atts.getValue("tagNum"));
        elems.addElement(aa);
      } else
        throw new SAXException("Unknown tagging: " + ta);
    } else {
      int i = elems.size() - 2;
      String tc = (String)elems.elementAt(i);
      elems.removeElementAt(i);
      AttributesImpl aa = (AttributesImpl)elems.elementAt(i);
      elems.removeElementAt(i);

      String ta = atts.getValue("tagging");
      if (ta.equals("EXPLICIT")) {
        aa.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "CONSTRUCTED");
        handler.startElement(EMPTY, EMPTY, tc, aa);
        tt.push(tc);
      } else if (ta.equals("IMPLICIT")) {
        // Re-queues the outer pair and drops this element's tag, so the outermost implicit tag
        // reaches the eventual value.
        elems.addElement(tc);
        elems.addElement(aa);
      } else
        throw new SAXException("Unknown tagging: " + ta);
    }
    // In both implicit cases nothing was opened, so this Stack is empty.
    typeNames.push(tt);
  }

  public void endElement(String uri, String localName,
    String name) throws SAXException {

    // A simple value is flushed before the Stack is popped, because its start element was deferred
    // until now.
    if (isSimple == true) {
      String st = charBuf.toString();
      if (typeName == null) endElementWithNoTagOrExplicitTag(st);
      else {
        endElementWithImplicitTag(st);
        // Cleared here so the next simple value takes the untagged or explicit path unless its
        // start sets typeName again.
        typeName = null;
      }

      charBuf = null;
      isSimple = false;
    }

    // E.g. an explicitly tagged INTEGER has the Stack [_CONTEXT, _INTEGER]; popping ends _INTEGER,
    // then _CONTEXT.
    Stack tt = (Stack)typeNames.pop();
    while (tt.empty() == false)
      handler.endElement(EMPTY, EMPTY, (String)tt.pop());
  }

  /**
   * Emits a deferred simple value under its universal type name, re-encoding only BIT STRING and
   * OCTET STRING text.
   */
  private void endElementWithNoTagOrExplicitTag(String str)
    throws SAXException {

    if (simpleTypeName.equals("BIT STRING") ||
        simpleTypeName.equals("OCTET STRING")) {
      if (simpleEncoding != null) {
        // Decodes the incoming text first, so it can be re-encoded in the output encoding.
        str = decodeString(str, simpleTypeName, simpleEncoding, length);
      }

      if (encoding != null) {
        attList.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", encoding);
        // The length attribute is the character count of the decoded string, taken before
        // encoding.
        if (simpleTypeName.equals("BIT STRING"))
          attList.addAttribute(EMPTY, EMPTY, "length", "CDATA",
            String.valueOf(str.length()));

        str = encodeString(str, simpleTypeName, encoding);
      }

      // Reset only for these two types; other types leave simpleTypeName to be overwritten by the
      // next simple start.
      simpleTypeName = null;
      simpleEncoding = null;
      length = -1;
    }

    // The start is now emitted with its final attributes, then the text; the matching end comes
    // from the Stack in endElement.
    handler.startElement(EMPTY, EMPTY, elemName, attList);
    elemName = null;
    attList = null;

    char[] cc = str.toCharArray();
    handler.characters(cc, 0, cc.length);
  }

  /**
   * Only base64 is known; any other encoding or type name throws SAXException, which ends the
   * parse.
   */
  private String decodeString(String str,
                              String name, String enc, int len)
    throws SAXException {

    String decoded = null;
    if (name.equals("BIT STRING")) {
      if (enc.equals("base64"))
        decoded = Base64.decodeBitString(str, len);
      else
        throw new SAXException("Unknown encoding: " + enc);
    } else if (name.equals("OCTET STRING")) {
      if (enc.equals("base64"))
        decoded = Base64.decodeOctetString(str);
      else
        throw new SAXException("Unknown encoding: " + enc);
    } else
      throw new SAXException("Unknown type name: " + name);

    return decoded;
  }

  /**
   * Mirrors decodeString; BIT STRING needs no length here.
   */
  private String encodeString(String str,
                              String name, String enc)
    throws SAXException {

    String encoded = null;
    if (name.equals("BIT STRING")) {
      if (enc.equals("base64"))
        encoded = Base64.encodeBitString(str);
      else
        throw new SAXException("Unknown encoding: " + enc);
    } else if (name.equals("OCTET STRING")) {
      if (enc.equals("base64"))
        encoded = Base64.encodeOctetString(str);
      else
        throw new SAXException("Unknown encoding: " + enc);
    } else
      throw new SAXException("Unknown type name: " + name);

    return encoded;
  }

  /**
   * Emits an implicitly tagged simple value under its tag class name, with its content octets in
   * place of the text.
   */
  private void endElementWithImplicitTag(String str)
    throws SAXException {

    if (simpleTypeName.equals("BIT STRING") ||
        simpleTypeName.equals("OCTET STRING")) {
      if (simpleEncoding != null) {
        str = decodeString(str, simpleTypeName, simpleEncoding, length);
      }

      simpleTypeName = null;
      simpleEncoding = null;
      length = -1;
    }

    // Runs after decoding, so encodeValue sees the plain value; the result is the hex text of the
    // content octets.
    str = encodeValue(str, typeName);
    if (encoding != null) {
      attList.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", encoding);
      // The hex content is then encoded as an OCTET STRING value, and the encoding attribute
      // records it.
      str = encodeString(str, "OCTET STRING", encoding);
    }

    handler.startElement(EMPTY, EMPTY, elemName, attList);
    elemName = null;
    attList = null;

    char[] cc = str.toCharArray();
    handler.characters(cc, 0, cc.length);
  }

    // Encodes the value as its universal type and returns the content octets in hex.
    private String encodeValue(String str, String name)
      throws SAXException {

      // One encoder serves all values; init resets it so earlier output is not kept.
      if (encoder == null)
        encoder = new SAX2ASN1();
      else {
        encoder.init();
      }

      // Feeds a one-element document to the encoder, e.g. type "UTCTime" becomes element
      // "_UTCTime".
      String ty = "_" + name.replace(' ', '_');
      Attributes aa = new AttributesImpl();
      encoder.startElement(EMPTY, EMPTY, ty, aa);

      char[] cc = str.toCharArray();
      encoder.characters(cc, 0, cc.length);

      encoder.endElement(EMPTY, EMPTY, ty);

      // The encoder returns a whole TLV; only its content octets are kept.
      byte[] bb = encoder.toByteArray();
      bb = getValue(bb);

      return Hex.toString(bb);
    }

    // Strips the tag and length octets from a TLV.
    private byte[] getValue(byte[] tlv) {

      byte[] value = null;
      // The tag is taken to be one octet, so the length starts at tlv[1]. Short form, e.g. 04 03
      // .., has content from offset 2; long form 82 01 2C gives lengthByte 2, so content starts at
      // offset 4 and is tlv.length - 4 bytes.
      if ((tlv[1] & 0x80) == 0x00)
        value = getByteArray(tlv, 2, tlv.length - 2);
      else {
        int lengthByte = tlv[1] & 0x7F;
        value = getByteArray(tlv, 2 + lengthByte, tlv.length - 2 - lengthByte);
      }

      return value;
    }

    /**
     * Copies len bytes starting at off into a new array.
     */
    private byte[] getByteArray(byte[] byts, int off, int len) {

      byte[] copy = new byte[len];
      for (int i = 0, j = off; i < len; i++, j++)
        copy[i] = byts[j];

      return copy;
    }

  public void characters(char[] chars, int start,
    int length) throws SAXException {

    // Text outside simple elements, such as whitespace between children, is dropped.
    if (isSimple == true) charBuf.append(chars, start, length);
  }

}
