/*
 * Stand-in for the header of a CMP message of an outside security library
 * (com.ibm.security.cmp), written for this project: transaction id, sender key id and nonces.
 */
package com.ibm.security.cmp;

import com.ibm.security.x509.KeyIdentifier;

import java.io.Serializable;

public class PKIHeader implements Serializable {
    public byte[] transactionID;
    public KeyIdentifier senderKID;
    public byte[] senderNonce;
    public byte[] recipNonce;

    public KeyIdentifier getSenderKID() {
        return senderKID;
    }
}
