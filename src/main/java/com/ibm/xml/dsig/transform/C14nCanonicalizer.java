package com.ibm.xml.dsig.transform;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Canonical XML 1.0, with or without comments, over the package's canonicalizer.
 */
public class C14nCanonicalizer implements com.ibm.xml.dsig.Canonicalizer {
    private boolean withComments;

    public C14nCanonicalizer(boolean withComments) {
        this.withComments = withComments;
    }

    public void canonicalize(Node node, OutputStream out) throws IOException {
        // A null excluded node leaves nothing out.
        canonicalize(node, null, out);
    }

    /**
     * The canonical form of the node with the excluded node and its subtree left out.
     */
    public void canonicalize(Node node, Node excluded, OutputStream out) throws IOException {
        // Canonical XML is always encoded as UTF-8.
        Writer wr = new OutputStreamWriter(out, "UTF-8");
        Canonicalizer.serializeNode(node, node, excluded, withComments, true, wr);
        // Pushes the buffered bytes into out without closing it, so the stream stays the caller's
        // to close.
        wr.flush();
    }
}
