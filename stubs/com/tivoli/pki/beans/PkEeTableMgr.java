/*
 * Stand-in for the end-entity table stage of an outside PKI client library (com.tivoli.pki),
 * written for this project: remembers per alias the reply header and pass phrase of a
 * certificate request, and completes a later confirmation that carries no message.
 */
package com.tivoli.pki.beans;

import com.ibm.security.cmp.PKIHeader;
import com.ibm.security.cmp.PKIMessage;
import com.tivoli.pki.base.PkCertRepEvent;
import com.tivoli.pki.base.PkConfReqEvent;
import com.tivoli.pki.base.PkEvent;
import com.tivoli.pki.base.PkException;
import com.tivoli.pki.base.PkPipe;
import com.tivoli.pki.util.PkCert;

import java.util.HashMap;

public class PkEeTableMgr extends PkPipe {
    private HashMap headers = new HashMap();
    private HashMap passPhrases = new HashMap();

    public PkEeTableMgr(String table) {
    }

    public PkEvent handle(PkEvent ev) throws PkException {
        String alias = String.valueOf(ev.getAttrs().get("alias")).toLowerCase();
        if (ev instanceof PkConfReqEvent && ev.getMsg() == null) {
            PKIHeader h = (PKIHeader) headers.get(alias);
            if (h == null) throw new PkException("No certificate request to confirm for " + alias);
            ev.setMsg(new PkCert().getConfMessage(h, h.getSenderKID(), (String) passPhrases.get(alias)));
        }
        PkEvent reply = next.handle(ev);
        if (reply instanceof PkCertRepEvent) {
            headers.put(alias, ((PKIMessage) reply.getMsg()).getHeader());
            passPhrases.put(alias, ev.getAttrs().get("passPhrase"));
        }
        return reply;
    }
}
