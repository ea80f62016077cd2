package com.ibm.xml.dsig.util;

/**
 * Base64 as XML Signature writes it.
 */
public class Base64 {

    public static String encode(byte[] data) {
        // The basic encoder writes one line with no breaks; format splits it.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Decodes the text, ignoring white space and line breaks. */
    public static byte[] decode(String text) {
        // The MIME decoder skips line breaks and any other characters outside the base64 alphabet.
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    /**
     * Splits base64 text into lines of 76 characters, each starting with the newline, the
     * prefix and indent spaces, and ends with the newline and the prefix.
     */
    public static String format(String b64, int indent, String newline, String prefix) {
        StringBuffer sb = new StringBuffer();
        // For 100 characters: one line of 76 and one of 24, then the closing newline and prefix.
        // Empty text gives only that closing pair.
        for (int i = 0; i < b64.length(); i += 76) {
            sb.append(newline).append(prefix);
            for (int j = 0; j < indent; j++) sb.append(' ');
            sb.append(b64, i, Math.min(b64.length(), i + 76));
        }
        sb.append(newline).append(prefix);
        return sb.toString();
    }
}
