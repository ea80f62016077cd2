/*
 * Holds the outcome of one reference check: whether its digest matched, a message that is null on
 * success, and the reference's URI.
 */
package com.ibm.xml.dsig;

/**
 * The result of checking the digest of one reference.
 */
public class ReferenceValidity {
    boolean validity;
    String message;
    String uri;

    ReferenceValidity(boolean validity, String message, String uri) {
        this.validity = validity;
        this.message = message;
        this.uri = uri;
    }

    public boolean getValidity() {
        return validity;
    }

    public String getMessage() {
        return message;
    }

    public String getURI() {
        return uri;
    }
}
