package com.ibm.xml.dsig;

/**
 * A signature element that lacks a part or has one in the wrong place.
 */
public class SignatureStructureException extends XSignatureException {

    /**
     * A catch of XSignatureException also catches this.
     */
    public SignatureStructureException(String message) {
        super(message);
    }
}
