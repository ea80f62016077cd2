/*
 * Stand-in for the source interface of an outside PKI client library (com.tivoli.pki),
 * written for this project: sends a request down its pipes and returns the reply.
 */
package com.tivoli.pki.base;

public interface PkSource {

    public PkEvent propagate(PkEvent ev) throws PkException;
}
