package com.ibm.xml.dsig;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Node;

/**
 * A canonicalization algorithm: writes the canonical form of a node as UTF-8 octets.
 */
public interface Canonicalizer {

    /**
     * No node can be excluded here; ReferenceProcessor calls C14nCanonicalizer's three-argument
     * form for that.
     */
    public void canonicalize(Node node, OutputStream out) throws IOException;
}
