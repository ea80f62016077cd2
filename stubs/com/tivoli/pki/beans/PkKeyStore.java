/*
 * Stand-in for the keystore stage of an outside PKI client library (com.tivoli.pki), written
 * for this project: stores an issued certificate under the request's alias, with its
 * generated private key and the chain [certificate, CA] when the key was made here.
 */
package com.tivoli.pki.beans;

import com.ibm.security.cmp.PKIMessage;
import com.tivoli.pki.base.PkCertRepEvent;
import com.tivoli.pki.base.PkEvent;
import com.tivoli.pki.base.PkException;
import com.tivoli.pki.base.PkPipe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class PkKeyStore extends PkPipe {
    private String type;
    private String file;
    private char[] pwd;

    public PkKeyStore(String type, String file, char[] pwd) {
        this.type = type;
        this.file = file;
        this.pwd = pwd;
    }

    public PkEvent handle(PkEvent ev) throws PkException {
        PkEvent reply = next.handle(ev);
        if (!(reply instanceof PkCertRepEvent)) return reply;
        try {
            PKIMessage m = (PKIMessage) reply.getMsg();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ee = cf.generateCertificate(new ByteArrayInputStream((byte[]) m.body.get("cert")));
            Certificate ca = cf.generateCertificate(new ByteArrayInputStream((byte[]) m.body.get("caCert")));
            KeyStore ks = KeyStore.getInstance(type);
            if (new File(file).exists()) {
                FileInputStream in = new FileInputStream(file);
                ks.load(in, pwd);
                in.close();
            } else {
                ks.load(null, pwd);
            }
            String alias = (String) ev.getAttrs().get("alias");
            PrivateKey key = (PrivateKey) ev.getAttrs().get("privateKey");
            if (key != null) ks.setKeyEntry(alias, key, pwd, new Certificate[] { ee, ca });
            else ks.setCertificateEntry(alias, ee);
            FileOutputStream out = new FileOutputStream(file);
            ks.store(out, pwd);
            out.close();
        } catch (Exception e) {
            throw new PkException(e);
        }
        return reply;
    }
}
