/*
 * Builds an unsigned Signature element for a document: a SignedInfo with CanonicalizationMethod
 * and SignatureMethod, then an empty SignatureValue, with indent text between the elements.
 * References made here use the digest URI given at construction, and each must be passed to
 * addReference to appear in SignedInfo.
 */
package com.ibm.xml.dsig;

import com.ibm.dom.util.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a signature template: a Signature element with its SignedInfo, to which references
 * are added, and an empty SignatureValue.
 */
public class TemplateGenerator {
    private Document doc;
    private String digestURI;
    private Element signature;
    private Element signedInfo;

    public TemplateGenerator(Document doc, String digestURI, String c14nURI, String signatureMethodURI) {
        this.doc = doc;
        this.digestURI = digestURI;

        signature = createElementNS("Signature");
        // Declares the signature namespace as the default one, so the elements need no prefix.
        signature.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XSignature.XMLDSIG_NAMESPACE);
        signedInfo = createElementNS("SignedInfo");
        Element c14n = createElementNS("CanonicalizationMethod");
        c14n.setAttribute("Algorithm", c14nURI);
        Element method = createElementNS("SignatureMethod");
        method.setAttribute("Algorithm", signatureMethodURI);
        DOMUtil.addIndent(signedInfo, DOMUtil.DEFAULT_INDENT, 2);
        signedInfo.appendChild(c14n);
        DOMUtil.addIndent(signedInfo, DOMUtil.DEFAULT_INDENT, 2);
        signedInfo.appendChild(method);
        // This trailing indent stays the last child of SignedInfo; addReference inserts before it,
        // so references follow SignatureMethod in the order they are added.
        DOMUtil.addIndent(signedInfo, DOMUtil.DEFAULT_INDENT, 1);

        DOMUtil.addIndent(signature, DOMUtil.DEFAULT_INDENT, 1);
        signature.appendChild(signedInfo);
        DOMUtil.addIndent(signature, DOMUtil.DEFAULT_INDENT, 1);
        signature.appendChild(createElementNS("SignatureValue"));
        DOMUtil.addIndent(signature, DOMUtil.DEFAULT_INDENT, 0);
    }

    /** A reference to the URI, with the generator's digest method. */
    public Reference createReference(String uri) {
        // The reference is only created here; it does not appear in SignedInfo until addReference
        // is called.
        Reference ref = new Reference(this, uri, null);
        ref.setDigestMethod(digestURI);
        return ref;
    }

    /** Adds the reference's element to SignedInfo; a reference is added once. */
    public void addReference(Reference ref) {
        Node last = signedInfo.getLastChild();
        // The indent goes in before the trailing indent node, and the reference element then lands
        // between them.
        DOMUtil.addIndentBefore(signedInfo, last, DOMUtil.DEFAULT_INDENT, 2);
        signedInfo.insertBefore(ref.getReferenceElement(DOMUtil.DEFAULT_INDENT), last);
    }

    public Element getSignatureElement() {
        return signature;
    }

    Element createElementNS(String localName) {
        return doc.createElementNS(XSignature.XMLDSIG_NAMESPACE, localName);
    }

    Document getDocument() {
        return doc;
    }
}
