/*
 * Drives the certificate request, revocation and cross-certificate programs through their main
 * methods against the server PkiFixture starts. The assertions check the captured output, the
 * Eestore keystore the programs write in the fixture's pki directory, and the certificates and
 * CRLs published in the LDAP directory. The tests share one server and one keystore, so each test
 * uses its own subject names to keep the results apart.
 */
package com.ibm.xml.xkms.impl;

import static org.junit.Assert.*;

import com.tivoli.pki.config.PkConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CertRequest, Revoke and XCertRequest as their mains run, against the PKI stand-in.
 */
public class PkiProgramsTest {

    @BeforeClass public static void pki() throws Exception {
        // Runs once for the class, and it returns at once if another class already started the
        // fixture.
        PkiFixture.start();
    }

    static KeyStore eestore() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // The request programs write issued keys and chains into this JKS store, which is opened
        // with the programs' store password.
        try (FileInputStream in = new FileInputStream(new File(PkiFixture.pki, "Eestore"))) {
            ks.load(in, "foofoo".toCharArray());
        }
        return ks;
    }

    static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Test public void certRequestStoresKeyAndChainByAliasSuffix() throws Exception {
        // Each row gives an alias and the expected X.509 key usage bits 0 (digitalSignature) and 3
        // (dataEncipherment). The alias suffix sig sets only bit 0, enc sets only bit 3, and
        // sigenc sets both.
        String[][] cases = { { "Alice-sig", "true", "false" }, { "Alice-enc", "false", "true" }, { "Alice-sigenc", "true", "true" } };
        for (String[] c : cases) {
            String out = PkiFixture.output(() -> CertRequest.main(new String[] { "Alice", c[0], PkiFixture.iafile.getPath() }));
            assertTrue(out, out.contains("CertRequest: Certificate request sent to CA\nCertRequest: Certificate request processed by CA"));
            KeyStore ks = eestore();
            assertTrue(ks.isKeyEntry(c[0]));
            Certificate[] chain = ks.getCertificateChain(c[0]);
            // The chain is the end-entity certificate followed by the server's CA certificate, and
            // the end-entity certificate must verify against the CA key.
            assertEquals(2, chain.length);
            assertEquals(PkiFixture.ra.getCaCertificate(), chain[1]);
            X509Certificate ee = (X509Certificate) chain[0];
            assertEquals("CN=Alice, O=Example, C=US", ee.getSubjectDN().getName());
            assertEquals(ee.getPublicKey(), chain[0].getPublicKey());
            assertEquals(Boolean.parseBoolean(c[1]), ee.getKeyUsage()[0]);
            assertEquals(Boolean.parseBoolean(c[2]), ee.getKeyUsage()[3]);
            ee.verify(PkiFixture.ra.getCaCertificate().getPublicKey());
        }
        // Each of the three requests publishes one more certificate under Alice's entry in the
        // directory.
        assertEquals(3, PkiFixture.directory("CN=Alice,O=Example,C=US", "userCertificate;binary").length);
    }

    @Test public void certRequestsWithKeysFromTwoThreadsKeepTheirOwnSubjectAndKey() throws Exception {
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
        java.security.PublicKey[] keys = { g.generateKeyPair().getPublic(), g.generateKeyPair().getPublic() };
        String[] names = { "Frank", "Grace" };
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            // Each thread sends its own subject and pre-made public key, so mixed-up state between
            // concurrent requests would show as a wrong subject or key.
            threads[i] = new Thread(() -> CertRequestWithKey.invoke(names[n], names[n] + "-sig", PkiFixture.iafile.getPath(), keys[n]));
        }
        // The threads are started and joined inside output, which replaces the process-wide
        // streams, so their printing is captured too.
        PkiFixture.output(() -> {
            for (Thread t : threads) t.start();
            for (Thread t : threads) t.join();
        });
        for (int i = 0; i < 2; i++) {
            X509Certificate cert = (X509Certificate) eestore().getCertificate(names[i] + "-sig");
            assertEquals("CN=" + names[i] + ", O=Example, C=US", cert.getSubjectDN().getName());
            assertEquals(keys[i], cert.getPublicKey());
        }
    }

    @Test public void certRequestRefusalsAreReported() throws Exception {
        // Two arguments, with no authentication file, produce only the parameter error.
        assertEquals("CertRequest: Parameters incorrect", PkiFixture.output(() -> CertRequest.main(new String[] { "Bob", "Bob-sig" })).trim());
        File wrong = new File(PkiFixture.dir, "wrong-iafile");
        Files.write(wrong.toPath(), "1001\nnot the secret\n".getBytes());
        String out = PkiFixture.output(() -> CertRequest.main(new String[] { "Dave", "Dave-sig", wrong.getPath() }));
        assertTrue(out, out.contains("Initial authentication failed"));
        assertFalse(out.contains("processed by CA"));
        // A refused request publishes nothing, so Dave has no directory entry.
        assertNull(PkiFixture.directory("CN=Dave,O=Example,C=US", "userCertificate;binary"));
    }

    @Test public void revokePutsTheSerialOnTheCrl() throws Exception {
        PkiFixture.output(() -> CertRequest.main(new String[] { "Carol", "Carol-sig", PkiFixture.iafile.getPath() }));
        X509Certificate cert = (X509Certificate) eestore().getCertificate("Carol-sig");
        // The serial goes to Revoke in hexadecimal with a 0x prefix.
        String serial = "0x" + cert.getSerialNumber().toString(16);
        String out = PkiFixture.output(() -> Revoke.main(new String[] { serial, "Carol-sig", "foofoo" }));
        assertTrue(out, out.contains("Revoke: Certificate has been revoked"));
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(
            PkiFixture.directory("CN=Test CA,O=Example,C=US", "certificateRevocationList;binary")[0]));
        assertTrue(crl.isRevoked(cert));
        crl.verify(PkiFixture.ra.getCaCertificate().getPublicKey());

        // Revoking the same serial again is reported as already revoked, and an alias missing from
        // the keystore is reported by name.
        out = PkiFixture.output(() -> Revoke.main(new String[] { serial, "Carol-sig", "foofoo" }));
        assertTrue(out, out.contains("revoked already"));
        out = PkiFixture.output(() -> Revoke.main(new String[] { "5", "Nobody-sig", "foofoo" }));
        assertTrue(out, out.contains("Revoke: Certificate not found for alias Nobody-sig"));
    }

    @Test public void xCertRequestWritesACrossCertificate() throws Exception {
        File out = new File(PkiFixture.dir, "cross.cer");
        X509Certificate requester = PkiFixture.ra.getCaCertificate();
        File requesterFile = new File(PkiFixture.dir, "requester.cer");
        // a CA of another organisation, outside the directory's base
        X509Certificate otherCa = (X509Certificate) PkiFixture.selfSigned("other", "CN=Other CA,O=Other,C=US", "-ext", "bc:c").getCertificate();
        Files.write(requesterFile.toPath(), otherCa.getEncoded());
        // XCertRequest may create an Eestore in the working directory, and it is removed
        // afterwards only if it was not there before the test.
        boolean hadEestore = new File("Eestore").exists();
        try {
            String printed = PkiFixture.output(() -> XCertRequest.main(new String[] { requesterFile.getPath(), PkiFixture.iafile.getPath(), out.getPath() }));
            assertTrue(printed, printed.contains("XCertRequest: Cross-Certificate request processed by CA"));
        } finally {
            if (!hadEestore) new File("Eestore").delete();
        }
        X509Certificate cross = certificate(Files.readAllBytes(out.toPath()));
        assertEquals(otherCa.getSubjectX500Principal(), cross.getSubjectX500Principal());
        assertEquals(otherCa.getPublicKey(), cross.getPublicKey());
        assertEquals(requester.getSubjectX500Principal(), cross.getIssuerX500Principal());
        // A non-negative path length constraint means the cross-certificate is itself a CA
        // certificate, issued by the server's CA to the other CA's name and key.
        assertTrue(cross.getBasicConstraints() >= 0);
        cross.verify(requester.getPublicKey());

        // the stand-in starts again on the same state and serves requests
        int port = PkConfig.RA_CMP_PORT;
        // Client code reads the RA port from this static field, so it is pointed at a second
        // server built on the same state and restored in finally.
        PkConfig.RA_CMP_PORT = PkiFixture.freePort();
        try {
            PkiFixture.server(PkConfig.RA_CMP_PORT, PkiFixture.freePort());
            String printed = PkiFixture.output(() -> CertRequest.main(new String[] { "Erin", "Erin-sig", PkiFixture.iafile.getPath() }));
            assertTrue(printed, printed.contains("CertRequest: Certificate request processed by CA"));
        } finally {
            PkConfig.RA_CMP_PORT = port;
        }

        // Run in a child JVM, so its exit status can be checked without ending the test JVM. An
        // unreadable certificate file must exit with 1.
        Process bad = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            XCertRequest.class.getName(), new File(PkiFixture.dir, "missing.cer").getPath(), PkiFixture.iafile.getPath(), out.getPath())
            .redirectErrorStream(true).start();
        String printed = new String(bad.getInputStream().readAllBytes());
        assertEquals(1, bad.waitFor());
        assertTrue(printed, printed.contains("Could not read certificate from file"));
    }
}
