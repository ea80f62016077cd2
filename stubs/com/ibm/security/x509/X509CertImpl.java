/*
 * Stand-in for X509CertImpl of an outside security library (com.ibm.security.x509), written
 * for this project: an X509Certificate delegating to a JDK one, with the named-attribute
 * lookup the project uses for the subject key identifier (parsed by BouncyCastle).
 */
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class X509CertImpl extends X509Certificate {
    private X509Certificate cert;

    /**
     * The wrapper holds a certificate the JDK has already parsed and forwards the certificate
     * calls below to it; the library's class parses the DER bytes itself.
     */
    public X509CertImpl(X509Certificate cert) {
        this.cert = cert;
    }

    /** "x509.info.extensions.SubjectKeyIdentifier" gives the extension, or null if absent. */
    public Object get(String name) {
        // Only this one attribute name is served, and any other name throws
        // IllegalArgumentException; the library's class resolves a whole tree of dotted x509
        // attribute names.
        if (!name.equals("x509.info.extensions.SubjectKeyIdentifier"))
            throw new IllegalArgumentException("No attribute " + name);
        byte[] value = cert.getExtensionValue("2.5.29.14");
        if (value == null) return null;
        byte[] id = SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(value).getOctets()).getKeyIdentifier();
        return new SubjectKeyIdentifierExtension(id);
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(); }
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(date); }
    public int getVersion() { return cert.getVersion(); }
    public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
    public Principal getIssuerDN() { return cert.getIssuerDN(); }
    public Principal getSubjectDN() { return cert.getSubjectDN(); }
    public Date getNotBefore() { return cert.getNotBefore(); }
    public Date getNotAfter() { return cert.getNotAfter(); }
    public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException { return cert.getTBSCertificate(); }
    public byte[] getSignature() { return cert.getSignature(); }
    public String getSigAlgName() { return cert.getSigAlgName(); }
    public String getSigAlgOID() { return cert.getSigAlgOID(); }
    public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
    public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
    public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
    public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
    public int getBasicConstraints() { return cert.getBasicConstraints(); }
    public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException { cert.verify(key); }
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(key, sigProvider); }
    public String toString() { return cert.toString(); }
    public PublicKey getPublicKey() { return cert.getPublicKey(); }
    public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
    public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
    public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
    public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }
}
