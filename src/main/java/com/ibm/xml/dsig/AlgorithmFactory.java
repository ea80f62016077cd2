package com.ibm.xml.dsig;

import com.ibm.xml.dsig.transform.C14nCanonicalizer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Creates the canonicalizers, signature methods and digests that algorithm URIs name.
 */
public class AlgorithmFactory {

    /** Canonical XML 1.0 */
    public static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    /** Canonical XML 1.0 with comments */
    public static final String C14N_WITH_COMMENTS = C14N + "#WithComments";

    /** The JCA provider to use; null takes the first that serves an algorithm. */
    protected String provider = null;

    /**
     * @return the canonicalizer, or null when the algorithm is not supported.
     */
    public Canonicalizer getCanonicalizer(String uri) {
        // URIs must match exactly; any other string, including a variant of these, gives null.
        if (uri.equals(C14N)) return new C14nCanonicalizer(false);
        if (uri.equals(C14N_WITH_COMMENTS)) return new C14nCanonicalizer(true);
        return null;
    }

    /**
     * @param param the HMACOutputLength in bits (an Integer) for HMAC, or null.
     */
    public SignatureMethod getSignatureMethod(String uri, Object param)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        // With a null provider, JCA takes the first installed provider that has the algorithm.
        if (uri.equals(SignatureMethod.RSA))
            return new SignatureMethod.SignatureMethodImpl("SHA1withRSA", uri, provider);
        if (uri.equals(SignatureMethod.DSA))
            return new SignatureMethod.SignatureMethodImpl("SHA1withDSA", uri, provider);
        // param must be an Integer or null; any other type throws ClassCastException.
        if (uri.equals(SignatureMethod.HMAC))
            return new SignatureMethod.SignatureMethodHMAC((Integer) param);
        throw new NoSuchAlgorithmException("No signature algorithm: " + uri);
    }

    public MessageDigest getDigestMethod(String uri)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        // Only the SHA-1 URI is accepted.
        if (!uri.equals(XSignature.SHA1))
            throw new NoSuchAlgorithmException("No digest algorithm: " + uri);
        // A named provider that is not installed throws NoSuchProviderException.
        return provider == null ? MessageDigest.getInstance("SHA-1")
                                : MessageDigest.getInstance("SHA-1", provider);
    }
}
