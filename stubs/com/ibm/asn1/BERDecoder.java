/*
 * Stand-in for BERDecoder of an outside ASN.1 library (com.ibm.asn1), written for this
 * project: reads one BER value (X.690) through a cursor over its octets, with only the
 * members that ASN12SAX calls. OBJECT IDENTIFIERs are decoded by BouncyCastle.
 */
package com.ibm.asn1;

import com.ibm.util.BitString;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.Vector;

public class BERDecoder {
    private byte[] buf;
    private int pos = 0;
    // end offset of each open constructed value, -1 for indefinite length
    private Vector ends = new Vector();
    private boolean implicitPending = false;
    private int implicitTag;

    // the header at pos
    private int tag;
    private boolean constructed;
    private int length;
    private int headerLength;

    /** Reads exactly one value from the stream. */
    public BERDecoder(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyValue(in, out);
        buf = out.toByteArray();
    }

    public BERDecoder(byte[] data) {
        buf = data;
    }

    private static int read(InputStream in, ByteArrayOutputStream out) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("End of BER value");
        out.write(b);
        return b;
    }

    // copies one TLV, recursively for indefinite lengths
    private static void copyValue(InputStream in, ByteArrayOutputStream out) throws IOException {
        int b = read(in, out);
        boolean cons = (b & 0x20) != 0;
        if ((b & 0x1F) == 0x1F)
            while ((read(in, out) & 0x80) != 0) ;
        int l = read(in, out);
        if (l == 0x80) {
            if (!cons) throw new IOException("Indefinite length of a primitive value");
            while (true) {
                ByteArrayOutputStream inner = new ByteArrayOutputStream();
                copyValue(in, inner);
                out.write(inner.toByteArray());
                byte[] v = inner.toByteArray();
                if (v.length == 2 && v[0] == 0 && v[1] == 0) return;
            }
        }
        if ((l & 0x80) != 0) {
            int n = l & 0x7F;
            l = 0;
            for (int i = 0; i < n; i++) l = (l << 8) | read(in, out);
        }
        for (int i = 0; i < l; i++) read(in, out);
    }

    private void header() throws ASN1Exception {
        try {
            int p = pos;
            int b = buf[p++] & 0xFF;
            constructed = (b & 0x20) != 0;
            int number = b & 0x1F;
            if (number == 0x1F) {
                number = 0;
                int c;
                do {
                    c = buf[p++] & 0xFF;
                    number = (number << 7) | (c & 0x7F);
                } while ((c & 0x80) != 0);
            }
            tag = ((b >> 6) << 30) | number;
            int l = buf[p++] & 0xFF;
            if (l == 0x80) {
                length = -1;
            } else if ((l & 0x80) != 0) {
                length = 0;
                for (int i = 0; i < (l & 0x7F); i++) length = (length << 8) | (buf[p++] & 0xFF);
            } else {
                length = l;
            }
            headerLength = p - pos;
            if (length > buf.length - p) throw new ASN1Exception("Length beyond the end of the value");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ASN1Exception("Truncated BER value");
        }
    }

    public int peekNextTag() throws ASN1Exception {
        header();
        return tag;
    }

    public boolean nextTagConstructed() throws ASN1Exception {
        header();
        return constructed;
    }

    /** The next decode accepts this tag instead of its universal one. */
    public void nextIsImplicit(int tag) {
        implicitPending = true;
        implicitTag = tag;
    }

    // reads the header of the next value, which must have the tag (or the implicit one)
    private void expect(int universal, String name) throws ASN1Exception {
        header();
        int wanted = implicitPending ? implicitTag : universal;
        implicitPending = false;
        if (tag != wanted && !(universal != 4 && universal >= 18 && tag == 4))
            throw new ASN1Exception("Expected " + name + " but found tag " + tag);
        pos += headerLength;
    }

    private int open(int universal, String name) throws ASN1Exception {
        expect(universal, name);
        ends.addElement(Integer.valueOf(length < 0 ? -1 : pos + length));
        return ends.size() - 1;
    }

    public int decodeSequence() throws ASN1Exception {
        return open(16, "SEQUENCE");
    }

    public int decodeSet() throws ASN1Exception {
        return open(17, "SET");
    }

    public boolean endOf(int id) throws ASN1Exception {
        int end = ((Integer) ends.elementAt(id)).intValue();
        if (end >= 0) return pos >= end;
        if (pos + 1 < buf.length && buf[pos] == 0 && buf[pos + 1] == 0) {
            pos += 2;
            return true;
        }
        if (pos >= buf.length) throw new ASN1Exception("Missing end of contents");
        return false;
    }

    // the contents of a primitive value, or the joined segments of a constructed string
    private byte[] contents(int universal, String name) throws ASN1Exception {
        expect(universal, name);
        if (!constructed) {
            byte[] b = new byte[length];
            System.arraycopy(buf, pos, b, 0, length);
            pos += length;
            return b;
        }
        ends.addElement(Integer.valueOf(length < 0 ? -1 : pos + length));
        int id = ends.size() - 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!endOf(id)) {
            byte[] segment = contents(universal, name);
            out.write(segment, 0, segment.length);
        }
        return out.toByteArray();
    }

    public boolean decodeBoolean() throws ASN1Exception {
        byte[] b = contents(1, "BOOLEAN");
        if (b.length != 1) throw new ASN1Exception("BOOLEAN of length " + b.length);
        return b[0] != 0;
    }

    public BigInteger decodeInteger() throws ASN1Exception {
        byte[] b = contents(2, "INTEGER");
        if (b.length == 0) throw new ASN1Exception("Empty INTEGER");
        return new BigInteger(b);
    }

    public int decodeEnumeration() throws ASN1Exception {
        byte[] b = contents(10, "ENUMERATED");
        if (b.length == 0) throw new ASN1Exception("Empty ENUMERATED");
        return new BigInteger(b).intValue();
    }

    public void decodeNull() throws ASN1Exception {
        if (contents(5, "NULL").length != 0) throw new ASN1Exception("NULL with contents");
    }

    /** REAL by X.690 8.5: binary and decimal forms and the special values. */
    public double decodeReal() throws ASN1Exception {
        byte[] b = contents(9, "REAL");
        if (b.length == 0) return 0.0;
        int first = b[0] & 0xFF;
        if ((first & 0x80) != 0) {
            int base = new int[] { 2, 8, 16, 0 }[(first >> 4) & 3];
            if (base == 0) throw new ASN1Exception("REAL with a reserved base");
            int scale = (first >> 2) & 3;
            int p = 1;
            int elen = (first & 3) + 1;
            if (elen == 4) elen = b[p++] & 0xFF;
            BigInteger exponent = new BigInteger(java.util.Arrays.copyOfRange(b, p, p + elen));
            p += elen;
            BigInteger mantissa = new BigInteger(1, java.util.Arrays.copyOfRange(b, p, b.length));
            int shift = exponent.intValue() * (base == 2 ? 1 : base == 8 ? 3 : 4) + scale;
            double value = Math.scalb(mantissa.doubleValue(), shift);
            return (first & 0x40) != 0 ? -value : value;
        }
        if ((first & 0xC0) == 0) {
            try {
                return Double.parseDouble(new String(b, 1, b.length - 1, "ISO-8859-1").trim().replace(',', '.'));
            } catch (Exception e) {
                throw new ASN1Exception("Bad decimal REAL");
            }
        }
        switch (first) {
        case 0x40: return Double.POSITIVE_INFINITY;
        case 0x41: return Double.NEGATIVE_INFINITY;
        case 0x42: return Double.NaN;
        case 0x43: return -0.0;
        default: throw new ASN1Exception("Unknown special REAL: " + first);
        }
    }

    public byte[] decodeOctetString() throws ASN1Exception {
        return contents(4, "OCTET STRING");
    }

    public BitString decodeBitString() throws ASN1Exception {
        byte[] b = contents(3, "BIT STRING");
        if (b.length == 0) throw new ASN1Exception("Empty BIT STRING");
        return new BitString(java.util.Arrays.copyOfRange(b, 1, b.length), b[0]);
    }

    public ASN1OID decodeObjectIdentifier() throws ASN1Exception {
        byte[] b = contents(6, "OBJECT IDENTIFIER");
        byte[] der = new byte[b.length + 2];
        if (b.length > 127) throw new ASN1Exception("OBJECT IDENTIFIER too long");
        der[0] = 6;
        der[1] = (byte) b.length;
        System.arraycopy(b, 0, der, 2, b.length);
        try {
            return new ASN1OID(der);
        } catch (RuntimeException e) {
            throw new ASN1Exception("Bad OBJECT IDENTIFIER: " + e.getMessage());
        }
    }

    private String string(int universal, String name) throws ASN1Exception {
        byte[] b = contents(universal, name);
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public String decodeNumericString() throws ASN1Exception { return string(18, "NumericString"); }
    public String decodePrintableString() throws ASN1Exception { return string(19, "PrintableString"); }
    public String decodeT61String() throws ASN1Exception { return string(20, "T61String"); }
    public String decodeVideotexString() throws ASN1Exception { return string(21, "VideotexString"); }
    public String decodeIA5String() throws ASN1Exception { return string(22, "IA5String"); }
    public String decodeGraphicString() throws ASN1Exception { return string(25, "GraphicString"); }
    public String decodeVisibleString() throws ASN1Exception { return string(26, "VisibleString"); }
    public String decodeGeneralString() throws ASN1Exception { return string(27, "GeneralString"); }

    /** YYMMDDhhmm[ss](Z|+hhmm|-hhmm), years 1950 to 2049 */
    public Calendar decodeUTCTime() throws ASN1Exception {
        String s = string(23, "UTCTime");
        return time(s, 2);
    }

    /** YYYYMMDDhh[mm[ss[.f...]]][Z|+hhmm|-hhmm] */
    public Calendar decodeGeneralizedTime() throws ASN1Exception {
        String s = string(24, "GeneralizedTime");
        return time(s, 4);
    }

    private Calendar time(String s, int yearDigits) throws ASN1Exception {
        try {
            int zone = s.length();
            int offset = 0;
            if (s.endsWith("Z")) {
                zone = s.length() - 1;
            } else if (s.length() > 5 && (s.charAt(s.length() - 5) == '+' || s.charAt(s.length() - 5) == '-')) {
                zone = s.length() - 5;
                offset = (Integer.parseInt(s.substring(zone + 1, zone + 3)) * 60 + Integer.parseInt(s.substring(zone + 3))) * 60000;
                if (s.charAt(zone) == '-') offset = -offset;
            }
            String t = s.substring(0, zone);
            int fraction = 0;
            int dot = t.indexOf('.') >= 0 ? t.indexOf('.') : t.indexOf(',');
            if (dot >= 0) {
                String f = (t.substring(dot + 1) + "000").substring(0, 3);
                fraction = Integer.parseInt(f);
                t = t.substring(0, dot);
            }
            int year = Integer.parseInt(t.substring(0, yearDigits));
            if (yearDigits == 2) year += year < 50 ? 2000 : 1900;
            t = t.substring(yearDigits);
            Calendar c = Calendar.getInstance(new SimpleTimeZone(offset, offset == 0 ? "UTC" : "GMT"));
            c.clear();
            c.set(year, Integer.parseInt(t.substring(0, 2)) - 1, Integer.parseInt(t.substring(2, 4)),
                  Integer.parseInt(t.substring(4, 6)), t.length() >= 8 ? Integer.parseInt(t.substring(6, 8)) : 0,
                  t.length() >= 10 ? Integer.parseInt(t.substring(8, 10)) : 0);
            c.set(Calendar.MILLISECOND, fraction);
            return c;
        } catch (RuntimeException e) {
            throw new ASN1Exception("Bad time: " + s);
        }
    }
}
