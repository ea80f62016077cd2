/*
 * Moves public keys between their Java form and XML Signature KeyValue elements, and picks the
 * verification key out of a KeyInfo element. createKeyValue writes each RSA or DSA number as
 * Base64 of its unsigned big-endian octets. createKey, through number, reads them back as positive
 * magnitudes, so the two mirror each other. processKeyInfo parses the element with KeyInfo and
 * prefers an embedded KeyValue over certificates.
 */
package com.ibm.xml.dsig;

import com.ibm.dom.util.DOMUtil;
import com.ibm.dom.util.IndentConfig;
import com.ibm.xml.dsig.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts between public keys and KeyValue elements, and finds the key of a KeyInfo.
 */
class ProcessKey {
    private static final String NS = XSignature.XMLDSIG_NAMESPACE;

    /**
     * The key of the KeyInfo element: its KeyValue, else the public key of its first
     * certificate.
     */
    static Key processKeyInfo(SignatureContext scontext, Element keyInfo)
        throws SignatureStructureException, NoSuchAlgorithmException, CertificateException,
               InvalidKeySpecException, IOException, TransformException {
        KeyInfo ki;
        try {
            ki = new KeyInfo(keyInfo);
        } catch (XSignatureException e) {
            // A parse failure is reported as a structure problem, keeping only its message.
            throw new SignatureStructureException(e.getMessage());
        }
        if (ki.getKeyValue() != null) return ki.getKeyValue();
        KeyInfo.X509Data[] x5data = ki.getX509Data();
        // Returns the key of the first certificate in the first X509Data that holds any; the later
        // ones are not consulted.
        for (int i = 0; x5data != null && i < x5data.length; i++) {
            X509Certificate[] certs = x5data[i].getCertificates();
            if (certs != null && certs.length > 0) return certs[0].getPublicKey();
        }
        throw new SignatureStructureException("No key in the KeyInfo element.");
    }

    /** A KeyValue element holding an RSA or DSA public key. */
    static Element createKeyValue(Document doc, IndentConfig iconf, Key key) {
        Element keyValue = doc.createElementNS(NS, "KeyValue");
        Element value;
        BigInteger[] numbers;
        String[] names;
        // Any key that is not DSA is cast to RSAPublicKey, so only RSA and DSA public keys are
        // accepted here.
        if (key instanceof DSAPublicKey) {
            DSAParams p = ((DSAPublicKey) key).getParams();
            value = doc.createElementNS(NS, "DSAKeyValue");
            numbers = new BigInteger[] { p.getP(), p.getQ(), p.getG(), ((DSAPublicKey) key).getY() };
            names = new String[] { "P", "Q", "G", "Y" };
        } else {
            RSAPublicKey rsa = (RSAPublicKey) key;
            value = doc.createElementNS(NS, "RSAKeyValue");
            numbers = new BigInteger[] { rsa.getModulus(), rsa.getPublicExponent() };
            names = new String[] { "Modulus", "Exponent" };
        }
        for (int i = 0; i < numbers.length; i++) {
            // Each number element sits one indent level deeper than its value element, and the
            // indents at levels 3 and 2 put the end tags back at their parents' levels.
            DOMUtil.addIndent(value, iconf, 4);
            value.appendChild(DOMUtil.createTextElementNS(doc, NS, names[i], Base64.encode(unsigned(numbers[i]))));
        }
        DOMUtil.addIndent(value, iconf, 3);
        DOMUtil.addIndent(keyValue, iconf, 3);
        keyValue.appendChild(value);
        DOMUtil.addIndent(keyValue, iconf, 2);
        return keyValue;
    }

    // big-endian bytes without the sign byte
    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        // BigInteger adds a zero octet when the top bit is set; e.g. a 2048-bit modulus comes out
        // as 257 octets and is cut to 256. A lone zero octet, the value 0, is kept.
        if (b.length > 1 && b[0] == 0) {
            byte[] c = new byte[b.length - 1];
            System.arraycopy(b, 1, c, 0, c.length);
            return c;
        }
        return b;
    }

    /** The public key of a KeyValue element. */
    static Key createKey(Element keyValue)
        throws SignatureStructureException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Only the first child element is examined, so a KeyValue whose first child is anything
        // else is rejected.
        Element value = DOMUtil.getFirstChildElement(keyValue);
        if (value != null && XSignature.isDsigElement(value, "RSAKeyValue")) {
            return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(number(value, "Modulus"), number(value, "Exponent")));
        }
        if (value != null && XSignature.isDsigElement(value, "DSAKeyValue")) {
            return KeyFactory.getInstance("DSA").generatePublic(
                new DSAPublicKeySpec(number(value, "Y"), number(value, "P"), number(value, "Q"), number(value, "G")));
        }
        throw new SignatureStructureException("KeyValue holds no RSAKeyValue or DSAKeyValue.");
    }

    private static BigInteger number(Element value, String name) throws SignatureStructureException {
        Element e = XSignature.getFirstChild(value, name);
        if (e == null) throw new SignatureStructureException("No " + name + " element.");
        // Signum 1 reads the octets as an unsigned magnitude, matching what unsigned writes.
        return new BigInteger(1, Base64.decode(DOMUtil.getStringValue(e)));
    }
}
