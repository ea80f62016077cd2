/*
 * Stand-in for X509Key of an outside security library (com.ibm.security.x509), written for
 * this project: a public key in X.509 SubjectPublicKeyInfo form, delegating to a JDK key.
 */
package com.ibm.security.x509;

import java.security.PublicKey;

public class X509Key implements PublicKey {
    private PublicKey key;

    public X509Key(PublicKey key) {
        this.key = key;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
