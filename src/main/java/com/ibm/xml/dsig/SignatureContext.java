package com.ibm.xml.dsig;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import org.w3c.dom.Element;

/**
 * Signs a signature template, or verifies a signature, that stands in its document.
 */
public class SignatureContext {
    private AlgorithmFactory algorithmFactory = new AlgorithmFactory();
    private ResourceShower resourceShower = null;
    private IDResolver idResolver = null;
    private IDResolver wrappedIDResolver = null;
    /**
     * This is true by default; nothing here changes it.
     */
    private boolean useInternalIDResolver = true;
    /**
     * This holds the element of the call in progress, so concurrent calls on one instance share
     * it.
     */
    private Element signature = null;

    public SignatureContext() {
    }

    /** The resolver for "#id" references to elements outside the signature. */
    public void setIDResolver(IDResolver idr) {
        idResolver = idr;
    }

    /**
     * Fills in the digests and the SignatureValue of the signature element.
     */
    public Element sign(Element signature, Key key)
        throws SignatureStructureException, NoSuchAlgorithmException, NoSuchProviderException,
               InvalidKeyException, SignatureException, TransformException, IOException {
        this.signature = signature;
        // This is cleared on each call so a resolver from the previous signature does not carry
        // over.
        wrappedIDResolver = null;
        return XSignature.internalSign(this, key);
    }

    /**
     * Verifies the signature element; a null key takes the key from its KeyInfo.
     */
    public Validity verify(Element signature, Key key) {
        this.signature = signature;
        // This is cleared here for the same reason as in sign.
        wrappedIDResolver = null;
        return XSignature.internalVerify(this, key);
    }

    AlgorithmFactory getAlgorithmFactory() {
        return algorithmFactory;
    }

    ResourceShower getResourceShower() {
        return resourceShower;
    }

    /**
     * This is the same element as getSignatureElement.
     */
    Element getOwnerElement() {
        return signature;
    }

    Element getSignatureElement() {
        return signature;
    }

    boolean getUseInternalIDResolver() {
        return useInternalIDResolver;
    }

    IDResolver getIDResolver() {
        return idResolver;
    }

    IDResolver getWrappedIDResolver() {
        return wrappedIDResolver;
    }

    void setWrappedIDResolver(IDResolver idr) {
        wrappedIDResolver = idr;
    }
}
