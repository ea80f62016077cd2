/*
 * Stand-in for a pipeline stage of an outside PKI client library (com.tivoli.pki), written
 * for this project: hands a request to the next stage and returns its reply.
 */
package com.tivoli.pki.base;

public abstract class PkPipe {
    public PkPipe next;

    public PkEvent handle(PkEvent ev) throws PkException {
        return next.handle(ev);
    }
}
