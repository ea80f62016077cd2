/*
 * Stand-in for the exception of an outside PKI client library (com.tivoli.pki), written for
 * this project.
 */
package com.tivoli.pki.base;

public class PkException extends Exception {

    public PkException(Exception cause) {
        super(cause.toString(), cause);
    }

    public PkException(String message) {
        super(message);
    }
}
