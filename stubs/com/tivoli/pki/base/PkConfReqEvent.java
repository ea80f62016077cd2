/*
 * Stand-in for an event of an outside PKI client library (com.tivoli.pki), written for this
 * project: a certificate confirmation.
 */
package com.tivoli.pki.base;

import com.ibm.security.cmp.PKIMessage;

public class PkConfReqEvent extends PkEvent {

    public PkConfReqEvent(Object src, PKIMessage msg, PkAttrs attrs) {
        super(src, msg, attrs);
    }
}
