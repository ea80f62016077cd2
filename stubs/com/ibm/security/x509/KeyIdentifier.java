/*
 * Stand-in for KeyIdentifier of an outside security library (com.ibm.security.x509), written
 * for this project: the octets of a key identifier.
 */
package com.ibm.security.x509;

import java.io.Serializable;

public class KeyIdentifier implements Serializable {
    private byte[] identifier;

    public KeyIdentifier(byte[] identifier) {
        this.identifier = identifier;
    }

    public byte[] getIdentifier() {
        return identifier;
    }
}
