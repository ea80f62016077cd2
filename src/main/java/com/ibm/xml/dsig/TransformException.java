package com.ibm.xml.dsig;

/**
 * A reference that cannot be dereferenced or transformed.
 */
public class TransformException extends Exception {

    /**
     * Carries only a message; no cause is chained.
     */
    public TransformException(String message) {
        super(message);
    }
}
