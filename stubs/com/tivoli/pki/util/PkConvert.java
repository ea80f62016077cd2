/*
 * Stand-in for a conversion helper of an outside PKI client library (com.tivoli.pki), written
 * for this project.
 */
package com.tivoli.pki.util;

public class PkConvert {

    /** A decimal, or with 0x a hexadecimal, number that fits an int. */
    public static int toInt(String s) {
        return Integer.decode(s.trim());
    }
}
