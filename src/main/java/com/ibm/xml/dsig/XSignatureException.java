/*
 * A signature processing failure, made from a message or by wrapping another exception, whose
 * toString becomes the message.
 */
package com.ibm.xml.dsig;

/**
 * A failure of signature processing.
 */
public class XSignatureException extends Exception {

    public XSignatureException(String message) {
        super(message);
    }

    public XSignatureException(Exception cause) {
        super(cause.toString(), cause);
    }
}
