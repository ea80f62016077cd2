package com.ibm.xml.asn1;

import com.ibm.asn1.ASN1Exception;
import com.ibm.asn1.ASN1OID;
import com.ibm.asn1.ASN1Tag;
import com.ibm.asn1.BERDecoder;
import com.ibm.util.BitString;
import com.ibm.util.Hex;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class translates a BER-encoded ASN.1 value into an ASN.1 structured XML text.
 * The output is delivered to the SAX event handler.
 *
 * <p>
 * Universal types are mapped to elements named after the type, e.g. "_INTEGER"
 * or "_SEQUENCE". Values of other tag classes are mapped to "_APPLICATION",
 * "_CONTEXT" or "_PRIVATE" elements carrying the tag number and the value encoding
 * as attributes.
 *
 * @see com.ibm.asn1.BERDecoder
 */

public class ASN12SAX {
    private static final String EMPTY = "";
    private ContentHandler handler = null;
    private boolean isPartial;
    private String encoding;
    private BERDecoder decoder;
    private InputStream in;
    private byte[] data;

    /**
     * Creates a translator which fires its events to the given handler.
     *
     * @param   handler receiving the SAX events.
     */
    public ASN12SAX(ContentHandler handler) {
        this.handler = handler;
        this.isPartial = false;
        this.encoding = null;
        init();
    }

    /**
     * This routine initializes transient fields.
     */
    public void init() {
        decoder = null;
        in = null;
        data = null;
    }

    /**
     * This call sets the input stream.
     *
     * @param   in
     */
    public void setInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * This call sets the byte array.
     *
     * @param   data
     */
    public void setByteArray(byte[] data) {
        this.data = data;
    }

    /**
     * This routine assigns the state of partial decoding.
     * In partial decoding no startDocument and endDocument events are fired.
     *
     * @param   isPartial
     */
    public void setPartialDecoding(boolean isPartial) {
        this.isPartial = isPartial;
    }

    /**
     * This routine assigns the encoding for bit and octet strings
     * and the default is null, which means the String representation.
     * Value "base64" is the only encoding supported.
     *
     * @param   encoding
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * This call starts the translation process. SAX events
     * will be fired. Any exception other than a SAXException is rethrown
     * wrapped in a SAXException.
     * One ASN.1 value is decoded, taken from the byte array if one is set,
     * otherwise from the input stream.
     *
     * @exception   SAXException
     */
    public void start() throws SAXException {
        try {
            if (in != null)
                decoder = new BERDecoder(in);
            // When both a byte array and a stream are set, this assignment replaces the stream
            // decoder, so the byte array wins.
            if (data != null)
                decoder = new BERDecoder(data);
            // With neither input set, nothing is decoded and no events at all are fired, not even
            // startDocument.
            if (decoder != null) {
                if (!isPartial)
                    handler.startDocument();
                decode();
                if (!isPartial)
                    handler.endDocument();
            }
        } catch (SAXException se) {
            throw se;
        } catch (Exception e) {
            // Wrapping keeps the method's single checked exception type; ASN1Exception and I/O
            // failures reach the caller as the SAXException's cause.
            throw new SAXException(e);
        }
    }

    /**
     * Dispatches one complete ASN.1 value by tag class, and it is called recursively for every
     * element of a constructed value.
     */
    private void decode() throws ASN1Exception, SAXException {
        // The tag is only peeked, so the chosen handler still sees it and can decode it.
        int cl = ASN1Tag.getTagClass(decoder.peekNextTag());

        switch (cl) {
        case 0: // UNIVERSAL
            decodeUniversal();
            break;
        default:
            decodeOther();
            break;
        }
    }

    private void decodeUniversal() throws ASN1Exception, SAXException {
        int ta = decoder.peekNextTag();

        switch (ta) {
        case 1: // BOOLEAN
        case 2: // INTEGER
        case 5: // NULL
        case 6: // OBJECT IDENTIFIER
        case 10: // ENUMERATED
        case 9: // REAL
            decodeBooleanGroup(ta);
            break;
        case 3: // BIT STRING
        case 4: // OCTET STRING
        case 7: // ObjectDescriptor
        case 18: // NumericString
        case 19: // PrintableString
        case 20: // T61String
        case 21: // VideotexString
        case 22: // IA5String
        case 25: // GraphicString
        case 26: // VisibleString
        case 27: // GeneralString
        case 23: // UTCTime
        case 24: // GeneralizedTime
            decodeBitStringGroup(ta);
            break;
        case 8: // EXTERNAL
        case 16: // SEQUENCE
        case 17: // SET
            decodeSequenceGroup(ta);
            break;
        default:
            throw new ASN1Exception("Unknown tag: " + ta);
        }
    }

    private void decodeBooleanGroup(int tag) throws ASN1Exception, SAXException {
        String name = toTypeName(tag);
        // Universal primitive types never carry attributes, so the attribute list stays empty.
        Attributes attrs = new AttributesImpl();

        handler.startElement(EMPTY, EMPTY, name, attrs);
        // The value is decoded after startElement has fired, so a decoding failure leaves that
        // element open in the handler.
        char[] chars = decodeSimpleType(tag);
        // NULL yields no characters, so the element is empty.
        if (chars != null)
            handler.characters(chars, 0, chars.length);
        handler.endElement(EMPTY, EMPTY, name);
    }

    private String toTypeName(int tag) throws ASN1Exception {
        String name = null;

        switch (tag) {
        case 10:
            name = "_ENUMERATED";
            break;
        case 5:
            name = "_NULL";
            break;
        case 1:
            name = "_BOOLEAN";
            break;
        case 2:
            name = "_INTEGER";
            break;
        case 9:
            name = "_REAL";
            break;
        case 8:
            name = "_EXTERNAL";
            break;
        case 3:
            name = "_BIT_STRING";
            break;
        case 4:
            name = "_OCTET_STRING";
            break;
        case 6:
            name = "_OBJECT_IDENTIFIER";
            break;
        case 16:
            name = "_SEQUENCE";
            break;
        case 17:
            name = "_SET";
            break;
        case 18:
            name = "_NumericString";
            break;
        case 19:
            name = "_PrintableString";
            break;
        case 26:
            name = "_VisibleString";
            break;
        case 20:
            name = "_T61String";
            break;
        case 21:
            name = "_VideotexString";
            break;
        case 25:
            name = "_GraphicString";
            break;
        case 27:
            name = "_GeneralString";
            break;
        case 22:
            name = "_IA5String";
            break;
        case 23:
            name = "_UTCTime";
            break;
        case 24:
            name = "_GeneralizedTime";
            break;
        case 7:
            name = "_ObjectDescriptor";
            break;
        default:
            throw new ASN1Exception("Unknown tag: " + tag);
        }

        return name;
    }

    private char[] decodeSimpleType(int tag) throws ASN1Exception {
        char[] value = null;
        String s;
        Calendar c;

        switch (tag) {
        case 10: // ENUMERATED
            int i = decoder.decodeEnumeration();

            value = String.valueOf(i).toCharArray();
            break;
        case 5: // NULL
            decoder.decodeNull();
            break;
        case 1: // BOOLEAN
            boolean b = decoder.decodeBoolean();

            // The BOOLEAN text is uppercase, "TRUE" or "FALSE".
            value = String.valueOf(b).toUpperCase().toCharArray();
            break;
        case 2: // INTEGER
            BigInteger bi = decoder.decodeInteger();

            value = bi.toString().toCharArray();
            break;
        case 9: // REAL
            double d = decoder.decodeReal();

            value = String.valueOf(d).toCharArray();
            break;
        case 4: // OCTET STRING
            byte[] bytes = decoder.decodeOctetString();
            // OCTET STRING content is emitted as hex text, which is the form encodeOctetString
            // later reads back.
            value = Hex.toString(bytes).toCharArray();
            break;
        case 3: // BIT STRING
            BitString bs = decoder.decodeBitString();
            value = bs.toString().toCharArray();
            break;
        case 6: // OBJECT IDENTIFIER
            ASN1OID id = decoder.decodeObjectIdentifier();
            value = id.toString().toCharArray();
            break;
        case 18: // NumericString
            s = decoder.decodeNumericString();
            value = s.toCharArray();
            break;
        case 19: // PrintableString
            s = decoder.decodePrintableString();
            value = s.toCharArray();
            break;
        case 26: // VisibleString
            s = decoder.decodeVisibleString();
            value = s.toCharArray();
            break;
        case 20: // T61String
            s = decoder.decodeT61String();
            value = s.toCharArray();
            break;
        case 21: // VideotexString
            s = decoder.decodeVideotexString();
            value = s.toCharArray();
            break;
        case 25: // GraphicString
            s = decoder.decodeGraphicString();
            value = s.toCharArray();
            break;
        case 27: // GeneralString
            s = decoder.decodeGeneralString();
            value = s.toCharArray();
            break;
        case 22: // IA5String
            s = decoder.decodeIA5String();
            value = s.toCharArray();
            break;
        case 23: // UTCTime
            c = decoder.decodeUTCTime();
            value = toUTCTime(c).toCharArray();
            break;
        case 24: // GeneralizedTime
            c = decoder.decodeGeneralizedTime();
            value = toGeneralizedTime(c).toCharArray();
            break;
        // The tag is declared implicit so the GraphicString decoder accepts tag 7 in place of its
        // own.
        case 7: // ObjectDescriptor, an implicitly tagged GraphicString
            decoder.nextIsImplicit(7);
            s = decoder.decodeGraphicString();
            value = s.toCharArray();
            break;
        default:
            throw new ASN1Exception("Unknown tag: " + tag);
        }

        return value;
    }

    private String toGeneralizedTime(Calendar date) {
        return toTime(date, true);
    }

    private String toUTCTime(Calendar date) {
        return toTime(date, false);
    }

    /**
     * Renders the time in ASN.1 text form. For example, 5 March 2024 at 14:07:09.120 with a zero
     * zone offset gives "20240305140709.12Z" as GeneralizedTime and "240305140709Z" as UTCTime.
     */
    private String toTime(Calendar date, boolean isGT) {
        StringBuffer buf = new StringBuffer();
        int i, o;
        String s;

        s = String.valueOf(date.get(Calendar.YEAR));
        o = isGT ? 4 : 2;
        // UTCTime keeps only the last two year digits; a year with fewer digits than o would make
        // substring throw.
        buf.append(s.substring(s.length() - o));
        s = String.valueOf(date.get(Calendar.MONTH) + 1);
        buf.append(formatString(s, 2));
        s = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
        buf.append(formatString(s, 2));
        s = String.valueOf(date.get(Calendar.HOUR_OF_DAY));
        buf.append(formatString(s, 2));
        s = String.valueOf(date.get(Calendar.MINUTE));
        buf.append(formatString(s, 2));
        s = String.valueOf(date.get(Calendar.SECOND));
        buf.append(formatString(s, 2));
        if (isGT) {
            // fraction of a second without trailing zeros
            s = formatString(String.valueOf(date.get(Calendar.MILLISECOND)), 3);
            while (s.endsWith("0"))
                s = s.substring(0, s.length() - 1);
            if (!s.equals(EMPTY))
                buf.append("." + s);
        }
        // Only ZONE_OFFSET is read and DST_OFFSET is ignored. A non-zero offset is written as
        // hours and minutes, for example 19800000 ms gives "+0530".
        i = date.get(Calendar.ZONE_OFFSET);
        if (i == 0)
            buf.append("Z");
        else {
            buf.append(i > 0 ? "+" : "-");
            i = Math.abs(i);
            s = String.valueOf(i / 3600000);
            buf.append(formatString(s, 2));
            s = String.valueOf((i % 3600000) / 60000);
            buf.append(formatString(s, 2));
        }
        return buf.toString();
    }

    /**
     * Left-pads str with zeros up to len characters; a longer str is returned unchanged.
     */
    private String formatString(String str, int len) {
        StringBuffer buf = new StringBuffer();
        int i, j;

        j = len - str.length();
        for (i = 0; i < j; i++)
            buf.append("0");
        buf.append(str);
        return buf.toString();
    }

    private void decodeBitStringGroup(int tag) throws ASN1Exception, SAXException {
        String name = toTypeName(tag);
        AttributesImpl attrs = new AttributesImpl();
        char[] chars = null;

        // A constructed string is a wrapper of primitive segments; each segment is decoded
        // separately and the texts are joined in order.
        if (decoder.nextTagConstructed()) {
            StringBuffer s = new StringBuffer();
            // The wrapper carries the string's own universal tag, so it is declared implicit
            // before it is read as a sequence.
            decoder.nextIsImplicit(tag);
            int i = decoder.decodeSequence();
            while (!decoder.endOf(i)) {
                chars = decodeSimpleType(tag);
                s.append(chars);
            }
            chars = s.toString().toCharArray();
        } else
            chars = decodeSimpleType(tag);
        // Without an encoding, bit and octet strings go out as plain text and no encoding
        // attribute is added.
        if (encoding != null)
        switch (tag) {
        case 3: // BIT STRING
            attrs.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", encoding);
            // For a BIT STRING the text holds one character per bit, so "length" is the bit count;
            // base64 alone loses the padding bits of the last byte.
            attrs.addAttribute(EMPTY, EMPTY, "length", "CDATA", String.valueOf(chars.length));
            chars = encodeBitString(chars, encoding);
            break;
        case 4: // OCTET STRING
            attrs.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", encoding);
            chars = encodeOctetString(chars, encoding);
            break;
        default:
        }
        handler.startElement(EMPTY, EMPTY, name, attrs);
        handler.characters(chars, 0, chars.length);
        handler.endElement(EMPTY, EMPTY, name);
    }

    private char[] encodeBitString(char[] chars, String enc) throws SAXException {
        char[] result = null;

        if (enc.equals("base64")) {
            result = Base64.encodeBitString(String.valueOf(chars)).toCharArray();
        } else
            throw new SAXException("Unknown encoding: " + enc);
        return result;
    }

    private char[] encodeOctetString(char[] chars, String enc) throws SAXException {
        char[] result = null;

        if (enc.equals("base64")) {
            result = Base64.encodeOctetString(String.valueOf(chars)).toCharArray();
        } else
            throw new SAXException("Unknown encoding: " + enc);
        return result;
    }

    /**
     * This decodes an ASN.1 SEQUENCE, SET or EXTERNAL into the structured XML form.
     *
     * @param   tag of type.
     * @exception   ASN1Exception
     * @exception   SAXException
     */
    private void decodeSequenceGroup(int tag) throws ASN1Exception, SAXException {
        String name = toTypeName(tag);
        Attributes attrs = new AttributesImpl();

        handler.startElement(EMPTY, EMPTY, name, attrs);
        int i = decodeStructuredType(tag);
        // endOf(i) checks the contents that belong to the id returned for this value, so nested
        // values are decoded until exactly its length has been used.
        while (!decoder.endOf(i))
            decode();
        handler.endElement(EMPTY, EMPTY, name);
    }

    /**
     * This decodes only the tag and length bytes of a SEQUENCE, SET or EXTERNAL
     * and returns an id to test for the end of its contents.
     *
     * @param   tag of type.
     * @exception   ASN1Exception
     */
    private int decodeStructuredType(int tag) throws ASN1Exception {
        int id = -1;

        switch (tag) {
        case 17: // SET
            id = decoder.decodeSet();
            break;
        case 16: // SEQUENCE
            id = decoder.decodeSequence();
            break;
        case 8: // EXTERNAL
            decoder.nextIsImplicit(8);
            id = decoder.decodeSequence();
            break;
        default:
            throw new ASN1Exception("Unknown tag: " + tag);
        }

        return id;
    }

    /**
     * Non-universal tags cannot be mapped to a type, so constructed values are recursed into as
     * generic content and primitive ones are emitted as raw bytes.
     */
    private void decodeOther() throws ASN1Exception, SAXException {
        int tag = decoder.peekNextTag();
        int i;
        String name = toClassName(ASN1Tag.getTagClass(tag));
        AttributesImpl attrs = new AttributesImpl();

        // Only the tag number is written here; the class is carried in the element name.
        attrs.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA", String.valueOf(ASN1Tag.getTagNumber(tag)));
        if (decoder.nextTagConstructed()) {
            attrs.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "CONSTRUCTED");
            handler.startElement(EMPTY, EMPTY, name, attrs);
            // Any class and number is accepted by declaring the peeked tag implicit over a
            // SEQUENCE or OCTET STRING read.
            decoder.nextIsImplicit(tag);
            i = decoder.decodeSequence();
            while (!decoder.endOf(i)) {
                decode();
            }
        } else {
            byte[] bytes;

            attrs.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "PRIMITIVE");
            if (encoding != null)
                attrs.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", encoding);
            handler.startElement(EMPTY, EMPTY, name, attrs);
            decoder.nextIsImplicit(tag);
            bytes = decoder.decodeOctetString();
            char[] chars = Hex.toString(bytes).toCharArray();
            if (encoding != null)
                chars = encodeOctetString(chars, encoding);
            handler.characters(chars, 0, chars.length);
        }
        handler.endElement(EMPTY, EMPTY, name);
    }

    private String toClassName(int tagCl) throws ASN1Exception {
        String name = null;

        switch (tagCl) {
        case 2:
            name = "_CONTEXT";
            break;
        case 1:
            name = "_APPLICATION";
            break;
        case 3:
            name = "_PRIVATE";
            break;
        case 0:
            name = "_UNIVERSAL";
            break;
        default:
            throw new ASN1Exception("Unknown tag class: " + tagCl);
        }

        return name;
    }
}
