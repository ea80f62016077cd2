/*
 * Stand-in for ASN1OID of an outside ASN.1 library (com.ibm.asn1), written for this project:
 * an OBJECT IDENTIFIER, decoded by BouncyCastle.
 */
package com.ibm.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ASN1OID {
    private String id;

    ASN1OID(byte[] encoding) {
        id = ASN1ObjectIdentifier.getInstance(encoding).getId();
    }

    /** The dotted form, e.g. 1.2.840.113549.1.1.1 */
    public String toString() {
        return id;
    }
}
