/*
 * Stand-in for the request builder of an outside PKI client library (com.tivoli.pki), written
 * for this project: turns request values into attributes (no network), generating the key
 * pair when none is given, and builds certificate confirmations.
 */
package com.tivoli.pki.util;

import com.ibm.security.cmp.PKIHeader;
import com.ibm.security.cmp.PKIMessage;
import com.ibm.security.x509.KeyIdentifier;
import com.ibm.security.x509.X509Key;
import com.tivoli.pki.base.PkAttrs;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

public class PkCert {
    private static final SecureRandom random = new SecureRandom();

    /** 16 random octets, for transaction ids and nonces. */
    public static byte[] nonce() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    private static PkAttrs values(String[] values) {
        String[] names = { "subject", "ca", "email", "alias", "pwd", "keyType", "refNumber", "passPhrase", "validity", "outFile" };
        PkAttrs a = new PkAttrs();
        for (int i = 0; i < names.length && i < values.length; i++)
            if (values[i] != null) a.put(names[i], values[i]);
        return a;
    }

    /**
     * @param values subject CN, CA name, e-mail, alias, key password, key type, reference number,
     *        pass phrase, validity in ms, (unused)
     * @param keyUsage key usage names, ended by null
     * @param pub the public key to certify, or null to generate a key pair
     */
    public PkAttrs initialCertRequest(String[] values, String[] keyUsage, X509Key pub, PrivateKey priv) throws Exception {
        PkAttrs a = values(values);
        StringBuffer usage = new StringBuffer();
        for (int i = 0; keyUsage != null && i < keyUsage.length && keyUsage[i] != null; i++)
            usage.append(i > 0 ? "," : "").append(keyUsage[i]);
        a.put("keyUsage", usage.toString());
        if (pub == null) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            a.put("privateKey", kp.getPrivate());
            a.put("publicKey", kp.getPublic().getEncoded());
        } else {
            a.put("publicKey", pub.getEncoded());
        }
        return a;
    }

    /** @param values alias, key password */
    public PkAttrs confRequest(String[] values) {
        PkAttrs a = new PkAttrs();
        a.put("alias", values[0]);
        a.put("pwd", values[1]);
        return a;
    }

    /** A certificate confirmation answering the reply header, protected with the pass phrase. */
    public PKIMessage getConfMessage(PKIHeader h, KeyIdentifier kid, String passPhrase) {
        PKIMessage m = new PKIMessage();
        m.bodyType = PKIMessage.CERTCONF;
        m.header.transactionID = h.transactionID;
        m.header.senderKID = kid;
        m.header.senderNonce = nonce();
        m.header.recipNonce = h.senderNonce;
        m.protection = m.mac(passPhrase);
        return m;
    }

    /**
     * @param items serial, issuer (or null), reason, private key (or null), certificate,
     *        subject key identifier, key type, alias, password, ...
     */
    public PkAttrs revoRequest(Object[] items) throws Exception {
        PkAttrs a = new PkAttrs();
        a.put("serial", items[0]);
        X509Certificate cert = (X509Certificate) items[4];
        a.put("issuer", items[1] != null ? items[1] : cert.getIssuerX500Principal().getName());
        a.put("reason", items[2]);
        if (items[3] != null) a.put("privateKey", items[3]);
        a.put("ski", ((KeyIdentifier) items[5]).getIdentifier());
        a.put("alias", items[7]);
        return a;
    }

    /** As initialCertRequest, for a certificate of the requester CA's key. */
    public PkAttrs xCertRequest(String[] values, X509Certificate requesterCaCert) throws Exception {
        PkAttrs a = values(values);
        a.put("requesterCert", requesterCaCert.getEncoded());
        return a;
    }
}
