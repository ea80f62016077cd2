/*
 * Stand-in for SubjectKeyIdentifierExtension of an outside security library
 * (com.ibm.security.x509), written for this project: the extension's "key_id" value.
 */
package com.ibm.security.x509;

public class SubjectKeyIdentifierExtension {
    private KeyIdentifier keyId;

    public SubjectKeyIdentifierExtension(byte[] keyId) {
        this.keyId = new KeyIdentifier(keyId);
    }

    /** "key_id" gives the KeyIdentifier. */
    public Object get(String name) {
        if (name.equals("key_id")) return keyId;
        throw new IllegalArgumentException("No attribute " + name);
    }
}
