package com.ibm.xml.asn1;

/**
 * This exception tells where an ASN.1 syntax could not be parsed.
 *
 */

public class ParseException extends Exception {

    /**
     * Only a message is kept; any position appears only in its text.
     */
    public ParseException(String message) {
        super(message);
    }
}
