/*
 * Computes and checks the digests of Reference elements in an XML signature. digest resolves the
 * URI to the whole document or to an element found by ID, runs the listed transforms in order, and
 * falls back to plain canonicalization. It then hands the octets to any ResourceShower and hashes
 * them with the reference's DigestMethod. substDigest writes the Base64 result into DigestValue
 * when signing; verify compares against it when checking and turns every failure into an invalid
 * result instead of an exception.
 */
package com.ibm.xml.dsig;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.dsig.transform.C14nCanonicalizer;
import com.ibm.xml.dsig.transform.XPathFilter;
import com.ibm.xml.dsig.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dereferences a Reference, applies its transforms and digests the result.
 */
class ReferenceProcessor {
    static final String ENVELOPED = XSignature.XMLDSIG_NAMESPACE + "enveloped-signature";
    static final String BASE64 = XSignature.XMLDSIG_NAMESPACE + "base64";
    static final String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    /** time spent digesting, in milliseconds */
    static long digestTime = 0;

    /** Computes the digest of the reference and writes it into its DigestValue. */
    static void substDigest(SignatureContext scontext, Element reference, int refno)
        throws SignatureStructureException, NoSuchAlgorithmException, NoSuchProviderException,
               InvalidKeyException, SignatureException, TransformException, IOException {
        byte[] digest = digest(scontext, reference, refno);
        Element digestValue = digestValue(reference);
        // Old content is removed first, so signing again replaces the digest instead of appending
        // to it.
        DOMUtil.removeAllChildren(digestValue);
        DOMUtil.appendText(digestValue, Base64.encode(digest));
    }

    /** Recomputes the digest of the reference and compares it with its DigestValue. */
    static ReferenceValidity verify(SignatureContext scontext, Element reference, int refno) {
        String uri = reference.getAttribute("URI");
        try {
            byte[] digest = digest(scontext, reference, refno);
            byte[] value = Base64.decode(DOMUtil.getStringValue(digestValue(reference)));
            // Compares the raw octets; a stored value of a different length simply does not match.
            if (MessageDigest.isEqual(digest, value))
                return new ReferenceValidity(true, null, uri);
            return new ReferenceValidity(false, "DigestValue mismatched.", uri);
        } catch (Exception e) {
            // Any exception, such as a missing element, an unknown algorithm or an unresolved ID,
            // becomes an invalid result carrying its text.
            return new ReferenceValidity(false, e.toString(), uri);
        }
    }

    private static Element digestValue(Element reference) throws SignatureStructureException {
        Element digestValue = XSignature.getFirstChild(reference, "DigestValue");
        if (digestValue == null)
            throw new SignatureStructureException("No DigestValue element.");
        return digestValue;
    }

    private static byte[] digest(SignatureContext scontext, Element reference, int refno)
        throws SignatureStructureException, NoSuchAlgorithmException, NoSuchProviderException,
               TransformException, IOException {
        Element digestMethod = XSignature.getFirstChild(reference, "DigestMethod");
        if (digestMethod == null)
            throw new SignatureStructureException("No DigestMethod element.");
        MessageDigest md = scontext.getAlgorithmFactory().getDigestMethod(digestMethod.getAttribute("Algorithm"));

        // dereference
        String uri = reference.getAttribute("URI");
        Document doc = scontext.getSignatureElement().getOwnerDocument();
        Node node;
        boolean withComments = false;
        // An empty URI means the whole document without comments, while the xpointer forms ask for
        // comments.
        if (uri.equals("")) {
            node = doc;
        } else if (uri.equals("#xpointer(/)")) {
            node = doc;
            withComments = true;
        } else if (uri.startsWith("#xpointer(id(") && uri.endsWith("))")) {
            // Cuts the prefix with its opening quote, and the closing quote with two parentheses;
            // e.g. #xpointer(id('a1')) yields a1.
            node = resolve(scontext, doc, uri.substring(14, uri.length() - 3));
            withComments = true;
        } else if (uri.startsWith("#")) {
            node = resolve(scontext, doc, uri.substring(1));
        } else {
            throw new TransformException("External references are not supported: " + uri);
        }

        // transforms; the xpointer forms keep comments only for a C14N#WithComments transform
        Node excluded = null;
        byte[] octets = null;
        Element transforms = XSignature.getFirstChild(reference, "Transforms");
        boolean commentsTransform = false;
        // A first pass looks for a C14N#WithComments transform anywhere in the list, so the
        // xpointer forms keep comments only when one is present.
        for (Element t = transforms == null ? null : DOMUtil.getFirstChildElement(transforms); t != null; t = DOMUtil.getNextElement(t))
            commentsTransform |= t.getAttribute("Algorithm").equals(AlgorithmFactory.C14N_WITH_COMMENTS);
        withComments &= commentsTransform;
        for (Element t = transforms == null ? null : DOMUtil.getFirstChildElement(transforms);
             t != null; t = DOMUtil.getNextElement(t)) {
            String algorithm = t.getAttribute("Algorithm");
            if (algorithm.equals(ENVELOPED)) {
                // Only marks the Signature element to be left out; this affects the
                // canonicalization or XPath steps after it, not octets already produced.
                excluded = scontext.getSignatureElement();
            } else if (algorithm.equals(AlgorithmFactory.C14N) || algorithm.equals(AlgorithmFactory.C14N_WITH_COMMENTS)) {
                // Only the first canonicalization produces octets; later ones keep what is there.
                if (octets == null)
                    octets = canonicalize(node, excluded, withComments && algorithm.equals(AlgorithmFactory.C14N_WITH_COMMENTS));
            } else if (algorithm.equals(BASE64)) {
                // Decodes the previous step's octets, read as UTF-8 text, or the node's string
                // value when no step has produced octets yet.
                octets = Base64.decode(octets != null ? new String(octets, "UTF-8") : DOMUtil.getStringValue(node));
            } else if (algorithm.equals(XPATH) && octets == null) {
                Element xpath = XSignature.getFirstChild(t, "XPath");
                if (xpath == null)
                    throw new SignatureStructureException("No XPath element in the XPath transform.");
                try {
                    // The filter works on the dereferenced node before any octets exist; once
                    // octets are produced, an XPath transform is reported as unsupported.
                    octets = XPathFilter.filter(node, excluded, xpath, withComments);
                } catch (XPathExpressionException e) {
                    throw new TransformException(e.toString());
                }
            } else {
                throw new TransformException("Unsupported transform: " + algorithm);
            }
        }
        // When no transform produced octets, the dereferenced node is canonicalized, keeping
        // comments only under the xpointer rule above.
        if (octets == null)
            octets = canonicalize(node, excluded, withComments);

        ResourceShower shower = scontext.getResourceShower();
        if (shower != null)
            shower.showSignedResource(scontext.getOwnerElement(), refno, uri, reference, octets, null);

        long start = System.currentTimeMillis();
        byte[] digest = md.digest(octets);
        digestTime += System.currentTimeMillis() - start;
        return digest;
    }

    private static Element resolve(SignatureContext scontext, Document doc, String id) throws TransformException {
        Element e = null;
        // Lookup order: the wrapped resolver, then the caller's resolver, then the DOM's own ID
        // attributes.
        if (scontext.getWrappedIDResolver() != null) e = scontext.getWrappedIDResolver().resolveID(doc, id);
        if (e == null && scontext.getIDResolver() != null) e = scontext.getIDResolver().resolveID(doc, id);
        if (e == null) e = doc.getElementById(id);
        if (e == null) throw new TransformException("No element with the ID: " + id);
        return e;
    }

    private static byte[] canonicalize(Node node, Node excluded, boolean withComments) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing the excluded node lets an enveloped Signature element drop out of the canonical
        // form.
        new C14nCanonicalizer(withComments).canonicalize(node, excluded, out);
        return out.toByteArray();
    }
}
