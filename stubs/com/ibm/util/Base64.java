/*
 * Stand-in for the Base64 helper of an outside utility library (com.ibm.util), written for
 * this project. Backed by java.util.Base64; decoding tolerates line breaks.
 */
package com.ibm.util;

public class Base64 {

    public static byte[] toByteArray(String base64) {
        return java.util.Base64.getMimeDecoder().decode(base64);
    }

    public static String toString(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
