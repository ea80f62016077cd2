/*
 * Stand-in for PKIMessage of an outside security library (com.ibm.security.cmp), written for
 * this project. Both ends of its wire protocol are stand-ins too: a header, a body type by the
 * RFC 4210 tags, a body of named values, and an HMAC-SHA1 or signature protection.
 */
package com.ibm.security.cmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PKIMessage implements Serializable {
    public static final int IR = 0, IP = 1, RR = 11, RP = 12, CCR = 13, CCP = 14, PKICONF = 19, ERROR = 23, CERTCONF = 24;

    public PKIHeader header = new PKIHeader();
    public int bodyType;
    public TreeMap body = new TreeMap();
    public byte[] protection;

    public PKIHeader getHeader() {
        return header;
    }

    /** HMAC-SHA1 of the protected part, keyed by the shared secret. */
    public byte[] mac(String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
            return mac.doFinal(protectedPart());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The octets the protection covers: header, body type and body. */
    public byte[] protectedPart() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(header.transactionID);
            oos.writeObject(header.senderKID == null ? null : header.senderKID.getIdentifier());
            oos.writeObject(header.senderNonce);
            oos.writeObject(header.recipNonce);
            oos.writeInt(bodyType);
            oos.writeObject(body);
            oos.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
