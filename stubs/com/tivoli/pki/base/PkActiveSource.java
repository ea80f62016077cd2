/*
 * Stand-in for the active source of an outside PKI client library (com.tivoli.pki), written
 * for this project: a runnable request source at the head of a pipeline. As the original
 * runtime had it installed, the IBMJCE provider is made available here.
 */
package com.tivoli.pki.base;

import java.security.Security;

public abstract class PkActiveSource implements PkSource, Runnable {
    static {
        if (Security.getProvider("IBMJCE") == null)
            Security.insertProviderAt(new com.ibm.crypto.provider.IBMJCE(), 2);
    }

    public PkPipe first;

    public PkEvent propagate(PkEvent ev) throws PkException {
        return first.handle(ev);
    }

    public abstract void run();
}
