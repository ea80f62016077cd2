/*
 * Builds the DER encoding of one ASN.1 value from SAX events for XML whose element names are
 * universal type names such as _INTEGER, or the tag classes _UNIVERSAL, _APPLICATION, _CONTEXT and
 * _PRIVATE. startElement pushes a Value holding the tag and attributes, characters appends text to
 * the innermost open Value, and endElement pops it, encodes its contents and wraps them in a
 * tag-length-value. A finished child is appended to its parent's contents, so a constructed
 * value's contents are its children's encodings in document order. The outermost value becomes the
 * result. Call init before reusing the handler for another value.
 */
package com.ibm.xml.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Stack;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class encodes an ASN.1 structured XML text, as ASN12SAX writes it, into DER.
 * It receives SAX events and gives the encoding of the one value they describe.
 *
 * @see com.ibm.xml.asn1.ASN12SAX
 */

public class SAX2ASN1 extends DefaultHandler {
    /**
     * Values whose end tag has not yet been seen, with the innermost on top.
     */
    private Stack open;          // of Value
    /**
     * Stays null until the outermost element ends.
     */
    private byte[] result;

    /**
     * One element in progress: its tag, its encoding and length attributes, the encoded children
     * of a constructed value and the text of a primitive one.
     */
    private static class Value {
        String name;
        int tagClass;
        int tagNum;
        boolean constructed;
        String encoding;
        /**
         * Bit count from the length attribute, or -1 when it is absent; it is passed on when a
         * Base64 BIT STRING is decoded.
         */
        int length = -1;
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        StringBuffer text = new StringBuffer();
    }

    public SAX2ASN1() {
        init();
    }

    /**
     * This routine resets the encoder for another value.
     */
    public void init() {
        // Discards any half-built values left by an earlier, unfinished document.
        open = new Stack();
        result = null;
    }

    public void startElement(String uri, String localName, String name, Attributes atts)
        throws SAXException {
        Value v = new Value();
        v.name = name;
        v.encoding = atts.getValue("encoding");
        if (atts.getValue("length") != null)
            v.length = Integer.parseInt(atts.getValue("length"));
        if (name.equals("_UNIVERSAL") || name.equals("_APPLICATION") || name.equals("_CONTEXT")
            || name.equals("_PRIVATE")) {
            // The class number goes into the top two bits of the identifier octet: 0 universal, 1
            // application, 2 context, 3 private.
            v.tagClass = name.equals("_UNIVERSAL") ? 0 : name.equals("_APPLICATION") ? 1 : name.equals("_CONTEXT") ? 2 : 3;
            v.tagNum = Integer.parseInt(atts.getValue("tagNum"));
            v.constructed = "CONSTRUCTED".equals(atts.getValue("valueEncoding"));
        } else {
            v.tagNum = universalTag(name);
            // Among the universal types only EXTERNAL (8), SEQUENCE (16) and SET (17) are encoded
            // constructed, and SEQUENCE_OF and SET_OF share 16 and 17.
            v.constructed = v.tagNum == 8 || v.tagNum == 16 || v.tagNum == 17;
        }
        open.push(v);
    }

    public void characters(char[] chars, int start, int length) throws SAXException {
        // Text outside any element has nowhere to go and is dropped; whitespace between a
        // constructed value's children is collected but never encoded.
        if (!open.empty())
            ((Value) open.peek()).text.append(chars, start, length);
    }

    public void endElement(String uri, String localName, String name) throws SAXException {
        Value v = (Value) open.pop();
        // Constructed values ignore their text and use the TLVs their children wrote, while
        // primitive values are encoded from their text.
        byte[] contents = v.constructed ? v.contents.toByteArray() : encodeContents(v);
        byte[] tlv = tlv(v.tagClass, v.constructed, v.tagNum, contents);
        // With no parent left this is the outermost element, so its TLV is the finished encoding.
        if (open.empty())
            result = tlv;
        else
            ((Value) open.peek()).contents.write(tlv, 0, tlv.length);
    }

    /**
     * This returns the complete encoding (tag, length and contents) of the value.
     */
    public byte[] toByteArray() {
        return result;
    }

    private static int universalTag(String name) throws SAXException {
        // Each name's index is its universal tag number, so the loop returns that position; the
        // null slots at 0 and 11 to 15 never match.
        String[] names = { null, "_BOOLEAN", "_INTEGER", "_BIT_STRING", "_OCTET_STRING", "_NULL",
                           "_OBJECT_IDENTIFIER", "_ObjectDescriptor", "_EXTERNAL", "_REAL", "_ENUMERATED",
                           null, null, null, null, null, "_SEQUENCE", "_SET", "_NumericString",
                           "_PrintableString", "_T61String", "_VideotexString", "_IA5String", "_UTCTime",
                           "_GeneralizedTime", "_GraphicString", "_VisibleString", "_GeneralString" };
        for (int i = 1; i < names.length; i++)
            if (name.equals(names[i])) return i;
        // Alternative names that share a tag number with an entry above.
        if (name.equals("_SEQUENCE_OF")) return 16;
        if (name.equals("_SET_OF")) return 17;
        if (name.equals("_TeletexString")) return 20;
        if (name.equals("_ISO646String")) return 26;
        throw new SAXException("Unknown element name: " + name);
    }

    private byte[] encodeContents(Value v) throws SAXException {
        String s = v.text.toString();
        try {
            // Values of a non-universal class and OCTET STRINGs take hex text, or Base64 text when
            // an encoding attribute is present.
            if (v.tagClass != 0 || v.tagNum == 4) {
                if (v.encoding != null) s = Base64.decodeOctetString(s.trim());
                return com.ibm.util.Hex.toByteArray(s);
            }
            switch (v.tagNum) {
            case 1:
                // Only the exact text TRUE gives 0xFF; any other text gives 0x00.
                return new byte[] { (byte) (s.trim().equals("TRUE") ? 0xFF : 0x00) };
            case 2:
            case 10:
                // BigInteger gives the minimal two's-complement form, e.g. 128 becomes 00 80 and
                // -1 becomes FF.
                return new BigInteger(s.trim()).toByteArray();
            case 3:
                if (v.encoding != null) s = Base64.decodeBitString(s.trim(), v.length);
                return bitString(s.trim());
            case 5:
                return new byte[0];
            case 6:
                byte[] oid = new ASN1ObjectIdentifier(s.trim()).getEncoded();
                // The library yields a full TLV, so only the trailing contents octets are kept.
                return java.util.Arrays.copyOfRange(oid, oid.length - contentLength(oid), oid.length);
            case 9:
                return real(Double.parseDouble(s.trim()));
            default:
                // String and time types carry their text untrimmed, one octet per character.
                return s.getBytes("ISO-8859-1");
            }
        } catch (Exception e) {
            // Any failure, from a bad number to a bad hex digit, is reported with the element name
            // and its text.
            throw new SAXException("Bad value of " + v.name + ": " + s);
        }
    }

    // the length of the contents of a DER TLV with a one-octet tag
    private static int contentLength(byte[] tlv) {
        // Short form: the second octet is the length itself.
        if ((tlv[1] & 0x80) == 0) return tlv[1];
        // Long form: the low seven bits count the length octets, so the contents are what follows
        // the tag, the 0x8n octet and those; e.g. 203 octets starting 06 81 C8 give 203 - 2 - 1 =
        // 200.
        return tlv.length - 2 - (tlv[1] & 0x7F);
    }

    private static byte[] bitString(String bits) {
        // One leading octet for the count of unused bits, then the bits rounded up to whole
        // octets; e.g. "101" gives 05 A0, since 5 bits of the last octet are unused and bits 0 and
        // 2 set 0x80 and 0x20. An empty string gives the single octet 00.
        byte[] b = new byte[(bits.length() + 7) / 8 + 1];
        b[0] = (byte) ((8 - bits.length() % 8) % 8);
        for (int i = 0; i < bits.length(); i++)
            if (bits.charAt(i) == '1') b[1 + i / 8] |= 0x80 >> (i % 8);
        return b;
    }

    // DER REAL: base 2 with an odd mantissa, or a special value
    private static byte[] real(double d) {
        // Positive zero has empty contents; negative zero fails this test because 1/d is negative
        // infinity, and it falls through to 0x43 below.
        if (d == 0 && 1 / d > 0) return new byte[0];
        if (Double.isNaN(d)) return new byte[] { 0x42 };
        if (Double.isInfinite(d)) return new byte[] { (byte) (d > 0 ? 0x40 : 0x41) };
        if (d == 0) return new byte[] { 0x43 };
        long bits = Double.doubleToLongBits(d);
        int exponent = (int) ((bits >> 52) & 0x7FF);
        long mantissa = bits & 0xFFFFFFFFFFFFFL;
        // A zero biased exponent marks a subnormal, which has no implicit leading one and uses
        // exponent 1; otherwise the hidden bit 52 is restored.
        if (exponent == 0) exponent = 1; else mantissa |= 1L << 52;
        // 1075 is the bias 1023 plus the 52 fraction bits, so the value equals mantissa times two
        // to this exponent.
        exponent -= 1075;
        // Trailing zero bits move into the exponent until the mantissa is odd; e.g. 0.5 starts as
        // 2^52 with exponent -53, ends as 1 with exponent -1, and is encoded 80 FF 01.
        while ((mantissa & 1) == 0) {
            mantissa >>= 1;
            exponent++;
        }
        byte[] e = BigInteger.valueOf(exponent).toByteArray();
        byte[] m = BigInteger.valueOf(mantissa).toByteArray();
        // BigInteger adds a zero sign octet when the mantissa's top bit is set; it is dropped
        // because the sign travels in the first octet.
        int skip = m[0] == 0 ? 1 : 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bit 8 marks binary encoding, bit 7 the sign, and the low two bits hold the exponent's
        // octet count minus one.
        out.write(0x80 | (d < 0 ? 0x40 : 0) | (e.length - 1));
        out.write(e, 0, e.length);
        out.write(m, skip, m.length - skip);
        return out.toByteArray();
    }

    private static byte[] tlv(int tagClass, boolean constructed, int tagNum, byte[] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int first = (tagClass << 6) | (constructed ? 0x20 : 0);
        // Tags below 31 fit in the identifier octet; e.g. context tag 0, constructed, is 0xA0.
        if (tagNum < 31) {
            out.write(first | tagNum);
        } else {
            // High tag numbers set the low five bits and follow with base-128 digits, with the
            // high bit set on all but the last; e.g. 200 becomes 81 48.
            out.write(first | 0x1F);
            int n = 0;
            for (int t = tagNum; t > 0; t >>= 7) n++;
            for (int i = n - 1; i >= 0; i--)
                out.write(((tagNum >> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
        int len = contents.length;
        // Lengths below 128 take one octet; longer ones take 0x80 plus a count, then big-endian
        // octets, e.g. 300 becomes 82 01 2C.
        if (len < 128) {
            out.write(len);
        } else {
            int n = 0;
            for (int l = len; l > 0; l >>= 8) n++;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) out.write((len >> (8 * i)) & 0xFF);
        }
        out.write(contents, 0, contents.length);
        return out.toByteArray();
    }
}
