package com.ibm.xml.dsig;

/**
 * The result of verifying a signature.
 */
public interface Validity {

    /** Whether the SignatureValue and every reference are valid. */
    public boolean getCoreValidity();

    /** Null when the SignatureValue is valid, else why not. */
    public String getSignedInfoMessage();

    /**
     * getReferenceMessage takes an index from zero to one less than this count.
     */
    public int getNumberOfReferences();

    /** Null when the reference is valid, else why not. */
    public String getReferenceMessage(int index);
}
