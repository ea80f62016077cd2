/*
 * Stand-in for the BitString class of an outside utility library (com.ibm.util), written for
 * this project: the bits of an ASN.1 BIT STRING.
 */
package com.ibm.util;

public class BitString {
    private byte[] bytes;
    private int unusedBits;

    /**
     * @param bytes the content octets after the unused-bits octet
     * @param unusedBits the number of unused bits in the last octet
     */
    public BitString(byte[] bytes, int unusedBits) {
        this.bytes = bytes;
        this.unusedBits = unusedBits;
    }

    /** One '0' or '1' per bit, without the unused bits. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        int nbits = bytes.length * 8 - (bytes.length == 0 ? 0 : unusedBits);
        for (int i = 0; i < nbits; i++)
            sb.append((bytes[i / 8] >> (7 - i % 8) & 1) == 1 ? '1' : '0');
        return sb.toString();
    }
}
