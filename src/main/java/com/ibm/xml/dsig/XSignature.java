/*
 * Static helpers that sign and verify an XML Signature element described by a SignatureContext.
 * internalSign registers the Ids of Object children in a wrapping ID resolver, has
 * ReferenceProcessor fill in the digest of each Reference in SignedInfo, canonicalizes SignedInfo,
 * and, when a key is given, writes the Base64 signature into SignatureValue. internalVerify finds
 * a key (from the caller or from KeyInfo), registers Object Ids, and then verifySignedInfo checks
 * each Reference and the signature over the canonical SignedInfo, recording results in a
 * ValidityDOM. The public counters signTime and canonicalizeTime accumulate milliseconds across
 * all calls and are shared by every thread.
 */
package com.ibm.xml.dsig;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.dsig.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The main class to generate and verify a signature.
 */
/* This class cannot be instantiated. */

public class XSignature {

    /** debug */
    static final boolean DEBUG = false;

    /** URI of the XML Signature namespace */
    public static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
    /** NS URI of the predefined XML namespace prefix */
    final static String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    // URI's by which various types of objects can be identified.

    /**
     * Identifies a Manifest object.
     * @see Manifest
     */
    public static final String TYPE_MANIFEST =
                                "http://www.w3.org/2000/09/xmldsig#Manifest";

    /**
     * Identifies an Object element that is neither a Manifest nor a
     * SignatureProperties.
     */
    public static final String TYPE_OBJECT =
                    "http://www.w3.org/2000/09/xmldsig#Object";

    /** the algorithm SHA-1 */
    public static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

    // XSignature cannot be instantiated
    private XSignature(){}

    // get the first element child with the specified local name.
    static final Element getFirstChild(Node parent, String localName){
        return DOMUtil.getFirstChildElementNamed(parent,XMLDSIG_NAMESPACE,localName);
    }

    /**
     * A null namespace yields false instead of failing on the comparison.
     */
    static final boolean isDsigElement(Element e){
        String uri = e.getNamespaceURI();
        if(uri==null) return false;
        return uri.equals(XMLDSIG_NAMESPACE);
    }

    /**
     * The local name is compared only after the namespace matches, so for an element with no
     * namespace the result is false.
     */
    static final boolean isDsigElement(Element e, String localName){
        String uri = e.getNamespaceURI();
        if(uri==null) return false;
        return uri.equals(XMLDSIG_NAMESPACE) && e.getLocalName().equals(localName);
    }

    // Creates the octets to sign by canonicalizing the SignedInfo element.
    static byte[] getSignedInfoOctets(SignatureContext scontext, Element signedInfo)
            throws SignatureStructureException, NoSuchAlgorithmException,
            IOException {

        // find the canonicalization method
        Element c14nMethod = getFirstChild(signedInfo,"CanonicalizationMethod");
        if(c14nMethod==null)
            throw new SignatureStructureException
                ("No CanonicalizationMethod element.  This implementation " +
                 "always requires a CanonicalizationMethod.");

        // get the canonicalization algorithm
        String c14nAlgorithm = c14nMethod.getAttribute("Algorithm");
        // Under DOM, a missing attribute reads as the empty string, so the length test is what
        // catches absence; the null test covers implementations that return null.
        if(c14nAlgorithm==null || c14nAlgorithm.length()==0)
            throw new SignatureStructureException
                ("No Algorithm attribute in the CanonicalizationMethod element.");

        AlgorithmFactory afactory = scontext.getAlgorithmFactory();

        // get canonicalizer
        Canonicalizer c11r = afactory.getCanonicalizer(c14nAlgorithm);
        // The factory's null for an unknown URI is turned into a checked exception here.
        if(c11r==null)
            throw new NoSuchAlgorithmException("No canonicalization algorithm: " + c14nAlgorithm);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // canonicalize (SignedInfo)
        long startCanonicalize = System.currentTimeMillis();
        c11r.canonicalize(signedInfo,baos);
        // Only the canonicalization itself is timed; the total grows across every call until a
        // caller resets the public field.
        canonicalizeTime += System.currentTimeMillis()-startCanonicalize;

        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
        // collected bytes.
        baos.close();
        byte[] result = baos.toByteArray();

        // The optional shower receives the SignedInfo octets with index -1 and the name
        // "_SignedInfo_", which keeps them apart from references, numbered from 0.
        ResourceShower ds = scontext.getResourceShower();
        if ( ds != null ) ds.showSignedResource
            (scontext.getOwnerElement(),-1,
             "_SignedInfo_",null,result,null);

        return result;
    }

    // Obtains the SignatureMethod object by the specified SignedInfo element.
    static SignatureMethod getSignatureMethod(Element signedInfo,
                AlgorithmFactory afactory)
                            throws SignatureStructureException,
                                   NoSuchAlgorithmException,
                                   NoSuchProviderException {

        // find the signature method
        Element signatureMethodElement = getFirstChild(signedInfo,
                                                       "SignatureMethod");
        if(signatureMethodElement==null)
            throw new SignatureStructureException("No SignatureMethod element.");

        // get the signature algorithm
        String signatureAlgorithm = signatureMethodElement.getAttribute("Algorithm");
        if(signatureAlgorithm == null || signatureAlgorithm.length()==0)
            throw new SignatureStructureException
                ("No Algorithm attribute in the SignatureMethod element.");

        // obtain the signature method
        Object param = null;
        // Only HMAC reads HMACOutputLength. For other algorithms, or HMAC without that element,
        // the parameter stays null. Non-numeric text makes parseInt throw an unchecked
        // NumberFormatException.
        if ( signatureAlgorithm.equals(SignatureMethod.HMAC) ) {
            Element hmacol = getFirstChild
                (signatureMethodElement,"HMACOutputLength");
            if(hmacol!=null) {
                int outputlength = Integer.parseInt
                    (DOMUtil.getStringValue(hmacol));
                param = new Integer(outputlength);
            }
        }
        return afactory.getSignatureMethod(signatureAlgorithm, param);
    }

    /**
     * Public so that callers can read or zero them; resetDigestTime only clears
     * ReferenceProcessor's counter.
     */
    public static long signTime = 0;
    public static long canonicalizeTime = 0;

    public static void resetDigestTime() {
        ReferenceProcessor.digestTime=0;
    }
    public static long getDigestTime() {
        return ReferenceProcessor.digestTime;
    }

    // Calculates the signature based on the SignedInfo's octets
    // and sets the result to the SignatureValue element.
    static void calculateSignatureValue(Element signature,
                SignatureMethod signatureMethod, Key pkey, byte[] signedInfoOctets)
                            throws SignatureStructureException,
                                   InvalidKeyException,
                                   SignatureException {

        // signTime covers initSign, update and sign, but not the DOM work that follows.
        long signStart = System.currentTimeMillis();
        signatureMethod.initSign(pkey);
        signatureMethod.update(signedInfoOctets);
        byte[] value = signatureMethod.sign();
        signTime += System.currentTimeMillis() - signStart;
        Element signatureValue = getFirstChild(signature, "SignatureValue");

        if(signatureValue==null)
            throw new SignatureStructureException("No SignatureValue element.");
        // Old content is removed first, so signing the same template again replaces the value
        // instead of appending to it.
        DOMUtil.removeAllChildren(signatureValue);
        String strv = Base64.encode(value);

        /* layout the signature value elegantly */
        Node prev = signatureValue.getPreviousSibling();
        // When the preceding text is a newline followed by the element's indent, ind is twice that
        // indent. For example, "\n" plus 6 spaces has length 7, giving ind 12. That value goes to
        // Base64.format, and 12/2 = 6 trailing spaces are appended so the closing tag lines up
        // with the opening one.
        if ( prev != null && prev.getNodeType() == Node.TEXT_NODE ) {
            StringBuffer buffer = new StringBuffer();
            int ind = (prev.getNodeValue().length()-1)*2;
            buffer.append(Base64.format( strv, ind, "\n", "" ));
            for ( int i=0; i<ind/2; i++ ) buffer.append( " " );
            strv = new String(buffer);
        }
        DOMUtil.appendText(signatureValue, strv);
    }

    // Verifies the signature value in the SignatureValue element
    // against the SignedInfo's octets.
    static boolean verifySignatureValue(Element signature,
                SignatureMethod signatureMethod, Key pkey, byte[] signedInfoOctets)
                            throws SignatureStructureException,
                                   InvalidKeyException,
                                   SignatureException {
        Element signatureValue = getFirstChild(signature, "SignatureValue");
        if(signatureValue==null)
            throw new SignatureStructureException("No SignatureValue element.");
        byte[] valueInSignature =
            Base64.decode(DOMUtil.getStringValue(signatureValue));
        // Initialization must come before update: for HMAC, init resets the digest and primes it
        // with the inner padded key, so data fed earlier would be lost.
        signatureMethod.initVerify(pkey);
        signatureMethod.update(signedInfoOctets);
        return signatureMethod.verify(valueInSignature);
    }

    // interface! to sign a pre constructed (XML Digital Signature)
    // template for enveloping signatures.  INTERNAL USE ONLY.
    //
    static Element internalSign(SignatureContext scontext, Key pkey)
            throws SignatureStructureException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, SignatureException,
            TransformException, IOException  {
        Element signature = scontext.getSignatureElement();

        IDResolverWrapper idr = null;
        // The wrapper is built only when the context asks for it; lookups it cannot answer fall
        // through to the context's own resolver.
        if(scontext.getUseInternalIDResolver()) {
            idr = new IDResolverWrapper(signature.getOwnerDocument(),scontext.getIDResolver());

            // register identifiers
            for(Node ch = DOMUtil.getFirstChild2(signature);
                                ch!=null;ch=DOMUtil.getNextSibling2(ch)) {
                if(ch.getNodeType()!=Node.ELEMENT_NODE) continue;
                Element el = (Element)ch;
                if(isDsigElement(el)) {
                    if(isDsigElement(el,"Object")) {
                        String id = el.getAttribute("Id");
                        if(id==null || id.length()==0) continue;
                        idr.registerID(id,el);
                    }
                }
            }

            scontext.setWrappedIDResolver(idr);
             // store the wrapper in order to use it from ReferenceProcessor
        }

        // find the SignedInfo
        Element signedInfo = DOMUtil.getFirstChildElement(signature);
        if(signedInfo==null)
            throw new SignatureStructureException("No SignedInfo element.");

        // substitute digest values
        int refno = 0; // reference number
        // The loop starts at the first dsig Reference and walks every following element sibling,
        // so any non-Reference element after it raises an exception. refno numbers references from
        // 0 in document order.
        for(Element reference=getFirstChild(signedInfo,"Reference");
                    reference!=null;reference=DOMUtil.getNextElement(reference)) {
            if(!isDsigElement(reference,"Reference"))
                throw new SignatureStructureException
                    ("A Reference element is expected: " + reference.getNodeName());
            ReferenceProcessor.substDigest(scontext,reference,refno++);
        }

        // get the octets
        byte[] signedInfoOctets = getSignedInfoOctets(scontext,signedInfo);

        // doing signature
        if(pkey!=null) {
            AlgorithmFactory afactory = scontext.getAlgorithmFactory();
            SignatureMethod signatureMethod = getSignatureMethod(signedInfo,afactory);

            calculateSignatureValue(signature, signatureMethod,
                                                pkey, signedInfoOctets);
        }

        return signature;
    }

    // internal implementation of verify
    // INTERNAL USE ONLY.
    //
    static Validity internalVerify(SignatureContext scontext, Key pkey) {
        Element signature = scontext.getSignatureElement();

        IDResolverWrapper idr = null;
        // When the flag is off, idr stays null, and that null is what gets stored in the context
        // later.
        if(scontext.getUseInternalIDResolver()) {
            idr = new IDResolverWrapper(signature.getOwnerDocument(),scontext.getIDResolver());
        }

        ValidityDOM domv = new ValidityDOM();
        try {
            for(Node ch = DOMUtil.getFirstChild2(signature);
                                 ch!=null;ch=DOMUtil.getNextSibling2(ch)) {
                if(ch.getNodeType()!=Node.ELEMENT_NODE) continue;
                Element el = (Element)ch;
                if(!isDsigElement(el)) continue;
                // A caller-supplied key takes precedence over every KeyInfo. Otherwise each
                // KeyInfo is tried in order until one yields a non-null key, and later ones then
                // overwrite nothing.
                if(isDsigElement(el,"KeyInfo")) {
                    if(pkey==null) {
                        // if the caller provides pkey, we do not use KeyInfo.
                        pkey = ProcessKey.processKeyInfo(scontext,el);
                    }
                } else if(isDsigElement(el,"Object") && idr!=null) {
                    String id = el.getAttribute("Id");
                    if(id==null || id.length()==0) continue;
                    idr.registerID(id,el);
                }
            }

            // Also raised when KeyInfo elements exist but none of them produced a key.
            if(pkey==null)
                throw new SignatureStructureException("No KeyInfo element.");

            scontext.setWrappedIDResolver(idr);
             // store the wrapper in order to use it from ReferenceProcessor

            verifySignedInfo(scontext,domv, pkey);

        } catch(SignatureStructureException sse) {
            domv.setSignedInfoMessage(sse.getMessage());
        } catch(NoSuchAlgorithmException nsae) {
            domv.setSignedInfoMessage(nsae.getMessage());
        } catch(CertificateException ce) {
            domv.setSignedInfoMessage(ce.getMessage());
        } catch(InvalidKeySpecException ikse) {
            domv.setSignedInfoMessage(ikse.getMessage());
        } catch(IOException ioe) {
            domv.setSignedInfoMessage(ioe.getMessage());
        } catch(TransformException ioe) {
            domv.setSignedInfoMessage(ioe.getMessage());
		}

        domv.setCoreValidity();  // only after setting validity for all the references (see ValidityDOM)

        return domv;
    }


    private static void verifySignedInfo(SignatureContext scontext,
                                         Verifier verifier, Key pkey) {
        // valid starts false so that any exception below leaves SignedInfo invalid;
        // setSignedInfoValidity is reached on every path.
        boolean valid = false;
        try {
            Element signature = scontext.getSignatureElement();

            // find the SignedInfo
            Element signedInfo = DOMUtil.getFirstChildElement(signature);
            if(signedInfo==null)
                throw new SignatureStructureException("No SignedInfo element.");

            // verify each reference
            int refno = 0; // reference number
            // References are checked before the signature value and reported in document order
            // from 0. If ReferenceProcessor.verify throws, the remaining references are not
            // reported.
            for(Element reference=getFirstChild(signedInfo,"Reference");
                        reference!=null;reference=DOMUtil.getNextElement(reference)) {
                if(!isDsigElement(reference,"Reference"))
                    throw new SignatureStructureException
                        ("A Reference element is expected: " + reference.getNodeName());
                ReferenceValidity referenceValidity =
                    ReferenceProcessor.verify(scontext,reference,refno++);
                verifier.addReferenceValidity(referenceValidity);
            }

            AlgorithmFactory afactory = scontext.getAlgorithmFactory();

            // get the octets
            byte[] signedInfoOctets = getSignedInfoOctets(scontext,signedInfo);

            // verify the signature
            SignatureMethod signatureMethod = getSignatureMethod(signedInfo,afactory);

            // For HMAC, verification recomputes the value and compares the bytes with
            // MessageDigest.isEqual.
            valid = verifySignatureValue(signature, signatureMethod,
                                                    pkey, signedInfoOctets);

            if(!valid) {
                verifier.setSignedInfoMessage("SignatureValue mismatched.");
            }

        } catch(Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.close();
            verifier.setSignedInfoMessage(sw.toString());
        }

        verifier.setSignedInfoValidity(valid);
    }

    /**
     * Answers Id lookups from locally registered Object elements first, then from the wrapped
     * resolver, returning null when neither has a match.
     */
    static class IDResolverWrapper implements IDResolver {
        IDResolver next;
        Hashtable hash;
        Document doc;

        IDResolverWrapper(Document doc,IDResolver idr) {
            this.doc = doc;
            next = idr;
            hash = null;
        }

        void registerID(String id,Element el) {
            // The table is created on the first registration; put replaces any element already
            // stored under the same Id.
            if(hash==null) hash = new Hashtable();
            hash.put(id,el);
        }

        public Element resolveID(Document doc,String id) {
            Element ret = null;
            // The document is compared by identity, so lookups against any other Document instance
            // skip the local table entirely.
            if(doc==this.doc && hash!=null) {
                ret = (Element)hash.get(id);
                if(ret!=null) return ret;
            }

            if(next==null) return null;
            return next.resolveID(doc,id);
        }
    }

    // A common interface to the DOM implementation and the SAX2 implementation.
    interface Verifier {
        /**
         * Called once per Reference, in document order, before the SignedInfo message and validity
         * are set.
         */
        public void addReferenceValidity(ReferenceValidity rv);
        public void setSignedInfoMessage(String m);
        public void setSignedInfoValidity(boolean v);
    }


}
