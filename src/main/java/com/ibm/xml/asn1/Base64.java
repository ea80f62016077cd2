package com.ibm.xml.asn1;

import com.ibm.util.Hex;

/**
 * Base64 encoding and decoding utilities.
 *
 */

public class Base64 {
    /**
     * This method decodes a bit string that was encoded in Base64.
     *
     * @param   str
     * @param   len
     * @return  String
     */
    public static String decodeBitString(String str, int len) {
        StringBuffer buf = new StringBuffer();
        byte[] bytes = com.ibm.util.Base64.toByteArray(str);
        byte[] masks = new byte[] { (byte)0x80, (byte)0x40, (byte)0x20,
            (byte)0x10, (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01 };
        int i, j, k;

        i = j = k = 0;
        while (i < len) {
            if (j >= 8) {
                j = 0;
                k++;
            }
            if ((bytes[k] & masks[j]) == 0)
                buf.append('0');
            else
                buf.append('1');
            i++;
            j++;
        }
        return buf.toString();
    }

    /**
     * This method decodes an octet string that was encoded in Base64.
     *
     * @param   str
     * @return  String
     */
    public static String decodeOctetString(String str) {
        return Hex.toString(com.ibm.util.Base64.toByteArray(str));
    }

    /**
     * This method encodes a bit string using Base64.
     *
     * @param   str
     * @return  String
     */
    public static String encodeBitString(String str) {
        String result = "";
        int i, j, k, l;

        l = str.length() / 8;
        if ((str.length() % 8) > 0)
            l++;
        // An empty bit string returns an empty string and never calls the base64 encoder.
        if (l > 0) {
            byte[] masks = new byte[] { (byte)0x80, (byte)0x40, (byte)0x20,
                (byte)0x10, (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01 };
            byte[] bytes = new byte[l];

            i = 0;
            // j starts at 8 so that the first pass through the loop opens byte 0.
            j = 8;
            k = -1;
            while (i < str.length()) {
                if (j >= 8) {
                    j = 0;
                    bytes[++k] = 0;
                }
                if (str.charAt(i) == '1')
                    bytes[k] |= masks[j];
                i++;
                j++;
            }
            result = com.ibm.util.Base64.toString(bytes);
        }
        return result;
    }

    /**
     * This method encodes an octet string using Base64.
     *
     * @param   str
     * @return  String
     */
    public static String encodeOctetString(String str) {
        return com.ibm.util.Base64.toString(Hex.toByteArray(str));
    }
}
