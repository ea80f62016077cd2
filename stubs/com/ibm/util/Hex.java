/*
 * Stand-in for the Hex helper of an outside utility library (com.ibm.util), written for
 * this project: upper-case hex text of bytes, and back. Backed by java.util.HexFormat.
 */
package com.ibm.util;

import java.util.HexFormat;

public class Hex {

    public static String toString(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    public static byte[] toByteArray(String hex) {
        return HexFormat.of().parseHex(hex.trim());
    }
}
