/*
 * Stand-in for ASN1Tag of an outside ASN.1 library (com.ibm.asn1), written for this project.
 * A tag is held in an int as (class << 30) | number, class 0 UNIVERSAL, 1 APPLICATION,
 * 2 CONTEXT, 3 PRIVATE; a universal tag equals its number.
 */
package com.ibm.asn1;

public class ASN1Tag {

    public static int getTagClass(int tag) {
        return tag >>> 30;
    }

    public static int getTagNumber(int tag) {
        return tag & 0x3FFFFFFF;
    }
}
