/*
 * Stand-in for the certificate import stage of an outside PKI client library
 * (com.tivoli.pki), written for this project: writes a cross-certificate (DER) to the
 * request's out file.
 */
package com.tivoli.pki.beans;

import com.ibm.security.cmp.PKIMessage;
import com.tivoli.pki.base.PkEvent;
import com.tivoli.pki.base.PkException;
import com.tivoli.pki.base.PkPipe;
import com.tivoli.pki.base.PkXcerRepEvent;

import java.io.FileOutputStream;

public class PkImportCert extends PkPipe {

    public PkImportCert() {
    }

    public PkEvent handle(PkEvent ev) throws PkException {
        PkEvent reply = next.handle(ev);
        if (reply instanceof PkXcerRepEvent) {
            try {
                FileOutputStream out = new FileOutputStream((String) ev.getAttrs().get("outFile"));
                out.write((byte[]) ((PKIMessage) reply.getMsg()).body.get("cert"));
                out.close();
            } catch (Exception e) {
                throw new PkException(e);
            }
        }
        return reply;
    }
}
