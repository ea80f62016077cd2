/*
 * Stand-in for the registration authority and certificate authority that the PKI client
 * library talks to, written for this project (a server that cannot be had here). It serves
 * the stand-in wire protocol of PkTcpClient on loopback, issues end-entity and cross
 * certificates from its own CA, keeps a revocation list, and publishes certificates and the
 * CRL in an embedded LDAP directory (UnboundID in-memory server), as the XKMS service reads
 * them.
 *
 * Run: java com.tivoli.pki.ra.PkRaServer pkra.properties
 * Settings: ra.port, ra.dir, ca.name, ca.dn, ee.dn.suffix, ia.codes (refNumber:passPhrase,...),
 * ldap.port, ldap.base, ldap.bind.dn, ldap.bind.password, crl.next.update.hours.
 * State in ra.dir: ca.p12 (CA key, password "changeit"), ca.cer, serial, issued/N.cer,
 * revoked.txt, ca.crl.
 */
package com.tivoli.pki.ra;

import com.ibm.security.cmp.PKIMessage;
import com.tivoli.pki.beans.PkTcpClient;
import com.tivoli.pki.util.PkCert;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class PkRaServer {
    private static final char[] CA_PWD = "changeit".toCharArray();

    private Properties p;
    private File dir;
    private PrivateKey caKey;
    private X509Certificate caCert;
    private Map iaCodes = new HashMap();       // reference number -> pass phrase
    private Map pending = new HashMap();       // transaction id -> serial awaiting confirmation
    private InMemoryDirectoryServer ldap;
    private ServerSocket server;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java com.tivoli.pki.ra.PkRaServer <pkra.properties>");
            System.exit(1);
        }
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(args[0]);
        p.load(in);
        in.close();
        PkRaServer ra = new PkRaServer(p);
        System.out.println("PkRaServer: CA " + ra.caCert.getSubjectX500Principal().getName() + ", RA port "
                           + ra.server.getLocalPort() + ", LDAP port " + ra.ldap.getListenPort());
        ra.serve();
    }

    /** Sets up the CA, the directory and the listener, on loopback. */
    public PkRaServer(Properties p) throws Exception {
        this.p = p;
        dir = new File(p.getProperty("ra.dir", "pkra"));
        new File(dir, "issued").mkdirs();
        String[] codes = p.getProperty("ia.codes", "").split(",");
        for (int i = 0; i < codes.length; i++) {
            int colon = codes[i].indexOf(':');
            if (colon > 0) iaCodes.put(codes[i].substring(0, colon).trim(), codes[i].substring(colon + 1).trim());
        }
        loadOrCreateCa();

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(p.getProperty("ldap.base", "O=Example,C=US"));
        config.setSchema(null);
        config.addAdditionalBindCredentials(p.getProperty("ldap.bind.dn", "cn=Directory Manager"),
                                            p.getProperty("ldap.bind.password", "secret"));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
                                  Integer.parseInt(p.getProperty("ldap.port", "10389")), null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        ldap.add(new Entry(p.getProperty("ldap.base", "O=Example,C=US"), new Attribute("objectClass", "top", "organization")));
        publish(caCert.getSubjectX500Principal(), "cACertificate;binary", caCert.getEncoded(), false);
        File[] issued = new File(dir, "issued").listFiles();
        for (int i = 0; issued != null && i < issued.length; i++) {
            X509Certificate c = certificate(Files.readAllBytes(issued[i].toPath()));
            if (c.getBasicConstraints() < 0) // end-entity certificates only, as issue() publishes them
                publish(c.getSubjectX500Principal(), "userCertificate;binary", c.getEncoded(), true);
        }
        publishCrl();

        server = new ServerSocket(Integer.parseInt(p.getProperty("ra.port", "1829")), 50, InetAddress.getLoopbackAddress());
    }

    /** Serves requests, one connection each, until the listener is closed. */
    public void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                PKIMessage reply;
                try {
                    reply = process(PkTcpClient.read(new DataInputStream(s.getInputStream())));
                } catch (Exception e) {
                    reply = error(null, e.getMessage());
                }
                PkTcpClient.write(new DataOutputStream(s.getOutputStream()), reply);
            } catch (Exception e) {
                if (!server.isClosed()) System.err.println("PkRaServer: " + e);
            }
        }
    }

    public X509Certificate getCaCertificate() {
        return caCert;
    }

    private void loadOrCreateCa() throws Exception {
        File store = new File(dir, "ca.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (store.exists()) {
            FileInputStream in = new FileInputStream(store);
            ks.load(in, CA_PWD);
            in.close();
            caKey = (PrivateKey) ks.getKey("ca", CA_PWD);
            caCert = (X509Certificate) ks.getCertificate("ca");
            return;
        }
        KeyPair kp = keyPair();
        X500Principal name = new X500Principal(p.getProperty("ca.dn", "CN=Test CA,O=Example,C=US"));
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
            new Date(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000), name, kp.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(kp.getPublic()));
        caKey = kp.getPrivate();
        caCert = new JcaX509CertificateConverter().getCertificate(b.build(signer()));
        ks.load(null, CA_PWD);
        ks.setKeyEntry("ca", caKey, CA_PWD, new java.security.cert.Certificate[] { caCert });
        FileOutputStream out = new FileOutputStream(store);
        ks.store(out, CA_PWD);
        out.close();
        Files.write(new File(dir, "ca.cer").toPath(), caCert.getEncoded());
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKey);
    }

    private static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static PKIMessage error(PKIMessage request, String status) {
        PKIMessage m = new PKIMessage();
        m.bodyType = PKIMessage.ERROR;
        if (request != null) m.header.transactionID = request.header.transactionID;
        m.body.put("status", status);
        return m;
    }

    private PKIMessage reply(PKIMessage request, int type) {
        PKIMessage m = new PKIMessage();
        m.bodyType = type;
        m.header.transactionID = request.header.transactionID;
        m.header.senderKID = request.header.senderKID;
        m.header.senderNonce = PkCert.nonce();
        m.header.recipNonce = request.header.senderNonce;
        return m;
    }

    // the pass phrase of the request's reference number, if its MAC is right
    private String authenticate(PKIMessage m) {
        if (m.header.senderKID == null) return null;
        String secret = (String) iaCodes.get(new String(m.header.senderKID.getIdentifier()));
        if (secret == null || m.protection == null || !java.security.MessageDigest.isEqual(m.protection, m.mac(secret)))
            return null;
        return secret;
    }

    synchronized PKIMessage process(PKIMessage m) throws Exception {
        if (m.bodyType == PKIMessage.RR) return revoke(m);
        if (authenticate(m) == null) return error(m, "Initial authentication failed: wrong reference number or pass phrase");
        switch (m.bodyType) {
        case PKIMessage.IR: {
            if (!p.getProperty("ca.name", "Test CA").equals(m.body.get("ca"))) return error(m, "Unknown CA: " + m.body.get("ca"));
            X500Principal subject = new X500Principal("CN=" + m.body.get("subject") + "," + p.getProperty("ee.dn.suffix", "O=Example,C=US"));
            PublicKey key = java.security.KeyFactory.getInstance("RSA")
                .generatePublic(new java.security.spec.X509EncodedKeySpec((byte[]) m.body.get("publicKey")));
            String usage = (String) m.body.get("keyUsage");
            int bits = (usage.contains("digital_signature") ? KeyUsage.digitalSignature : 0)
                | (usage.contains("data_encipherment") ? KeyUsage.dataEncipherment : 0);
            X509Certificate cert = issue(subject, key, Long.parseLong((String) m.body.get("validity")), new KeyUsage(bits), false);
            pending.put(new BigInteger(1, m.header.transactionID), cert.getSerialNumber());
            PKIMessage r = reply(m, PKIMessage.IP);
            r.body.put("cert", cert.getEncoded());
            r.body.put("caCert", caCert.getEncoded());
            return r;
        }
        case PKIMessage.CERTCONF:
            if (pending.remove(new BigInteger(1, m.header.transactionID)) == null) return error(m, "No certificate to confirm");
            return reply(m, PKIMessage.PKICONF);
        case PKIMessage.CCR: {
            X509Certificate requester = certificate((byte[]) m.body.get("requesterCert"));
            X509Certificate cert = issue(requester.getSubjectX500Principal(), requester.getPublicKey(),
                Long.parseLong((String) m.body.get("validity")), new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign), true);
            PKIMessage r = reply(m, PKIMessage.CCP);
            r.body.put("cert", cert.getEncoded());
            return r;
        }
        default:
            return error(m, "Unsupported request: " + m.bodyType);
        }
    }

    private X509Certificate issue(X500Principal subject, PublicKey key, long validity, KeyUsage usage, boolean ca) throws Exception {
        File serialFile = new File(dir, "serial");
        BigInteger serial = serialFile.exists() ? new BigInteger(new String(Files.readAllBytes(serialFile.toPath())).trim()) : BigInteger.valueOf(2);
        Files.write(serialFile.toPath(), serial.add(BigInteger.ONE).toString().getBytes());
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        Date now = new Date();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert.getSubjectX500Principal(), serial, now,
            new Date(now.getTime() + validity), subject, key);
        if (ca) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, usage);
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(signer()));
        Files.write(new File(dir, "issued/" + serial + ".cer").toPath(), cert.getEncoded());
        if (!ca) publish(subject, "userCertificate;binary", cert.getEncoded(), true);
        return cert;
    }

    private PKIMessage revoke(PKIMessage m) throws Exception {
        BigInteger serial = new BigInteger((String) m.body.get("serial"));
        File issued = new File(dir, "issued/" + serial + ".cer");
        if (!issued.exists()) return error(m, "Serial " + serial + " was not issued here");
        File revoked = new File(dir, "revoked.txt");
        String list = revoked.exists() ? new String(Files.readAllBytes(revoked.toPath())) : "";
        if (("\n" + list).contains("\n" + serial + " ")) return error(m, "Serial " + serial + " is revoked already");
        if (m.protection != null) {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(certificate(Files.readAllBytes(issued.toPath())).getPublicKey());
            s.update(m.protectedPart());
            if (!s.verify(m.protection)) return error(m, "Revocation request signature is invalid");
        }
        Files.write(revoked.toPath(), (list + serial + " " + System.currentTimeMillis() + " " + m.body.get("reason") + "\n").getBytes());
        publishCrl();
        return reply(m, PKIMessage.RP);
    }

    private void publishCrl() throws Exception {
        Date now = new Date();
        X509v2CRLBuilder b = new JcaX509v2CRLBuilder(caCert.getSubjectX500Principal(), now);
        b.setNextUpdate(new Date(now.getTime() + Long.parseLong(p.getProperty("crl.next.update.hours", "24")) * 3600 * 1000));
        File revoked = new File(dir, "revoked.txt");
        String[] lines = revoked.exists() ? new String(Files.readAllBytes(revoked.toPath())).split("\n") : new String[0];
        for (int i = 0; i < lines.length; i++) {
            String[] f = lines[i].trim().split(" ");
            if (f.length == 3) b.addCRLEntry(new BigInteger(f[0]), new Date(Long.parseLong(f[1])), Integer.parseInt(f[2]));
        }
        b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(lines.length + 1)));
        byte[] crl = new JcaX509CRLConverter().getCRL(b.build(signer())).getEncoded();
        Files.write(new File(dir, "ca.crl").toPath(), crl);
        publish(caCert.getSubjectX500Principal(), "certificateRevocationList;binary", crl, false);
    }

    // adds (or replaces) a binary value on the entry of the name, creating the entry if needed
    private void publish(X500Principal name, String attribute, byte[] value, boolean add) throws Exception {
        String dn = name.getName();
        if (ldap.getEntry(dn) == null) {
            String cn = dn.substring(dn.indexOf('=') + 1, dn.indexOf(',') < 0 ? dn.length() : dn.indexOf(','));
            ldap.add(new Entry(dn, new Attribute("objectClass", "top", "person"), new Attribute("cn", cn),
                               new Attribute("sn", cn), new Attribute(attribute, value)));
            return;
        }
        ldap.modify(dn, new Modification(add ? ModificationType.ADD : ModificationType.REPLACE, attribute, value));
    }
}
