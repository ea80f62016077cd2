package com.ibm.xml.dsig;

import org.w3c.dom.Element;

/**
 * Receives the octets that are signed or digested, for showing them: the SignedInfo with index
 * -1, the references from 0.
 */
public interface ResourceShower {

    /**
     * message is null when called from ReferenceProcessor; octets are the exact digested bytes.
     */
    public void showSignedResource(Element owner, int index, String uri, Element reference,
                                   byte[] octets, String message);
}
