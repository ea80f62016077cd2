package com.ibm.xml.xkms.impl;

/**
 * An exception thrown when the XKMS message structure is not valid.
 */

public class MessageStructureException extends Exception {

    public MessageStructureException(String mes) {
	super(mes);
    }

    /**
     * Carries no message; getMessage returns null.
     */
    public MessageStructureException() { }

}
