/*
 * Stand-in for an event of an outside PKI client library (com.tivoli.pki), written for this
 * project: the reply to a cross-certificate request.
 */
package com.tivoli.pki.base;

import com.ibm.security.cmp.PKIMessage;

public class PkXcerRepEvent extends PkEvent {

    public PkXcerRepEvent(Object src, PKIMessage msg, PkAttrs attrs) {
        super(src, msg, attrs);
    }
}
