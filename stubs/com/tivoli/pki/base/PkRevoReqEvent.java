/*
 * Stand-in for an event of an outside PKI client library (com.tivoli.pki), written for this
 * project: a revocation request.
 */
package com.tivoli.pki.base;

import com.ibm.security.cmp.PKIMessage;

public class PkRevoReqEvent extends PkEvent {

    public PkRevoReqEvent(Object src, PKIMessage msg, PkAttrs attrs) {
        super(src, msg, attrs);
    }
}
