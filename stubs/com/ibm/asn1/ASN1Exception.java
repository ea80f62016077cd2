/*
 * Stand-in for ASN1Exception of an outside ASN.1 library (com.ibm.asn1), written for this
 * project: a malformed or unexpected BER value.
 */
package com.ibm.asn1;

public class ASN1Exception extends Exception {

    public ASN1Exception(String message) {
        super(message);
    }
}
