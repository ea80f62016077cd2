package com.ibm.xml.xkms;

/**
 * XkmsException is thrown when an error occurs in this library.
 */
public class XkmsException extends RuntimeException {
    /**
     * Unchecked, so service methods can throw it without declaring it.
     */
    public XkmsException(String msg) {
        super(msg);
    }
}
