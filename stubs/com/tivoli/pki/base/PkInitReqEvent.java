/*
 * Stand-in for an event of an outside PKI client library (com.tivoli.pki), written for this
 * project: an initial certificate request.
 */
package com.tivoli.pki.base;

import com.ibm.security.cmp.PKIMessage;

public class PkInitReqEvent extends PkCertReqEvent {

    public PkInitReqEvent(Object src, PKIMessage msg, PkAttrs attrs) {
        super(src, msg, attrs);
    }
}
