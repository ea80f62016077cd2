/*
 * Starts, once per JVM, a local PKI server and an LDAP directory port, together with the
 * configuration files the client programs read. It writes a PkConfig properties file, named by the
 * pk.config system property, holding the RA port. It also writes a server properties bundle at the
 * root of the test class path holding the directory port and paths. The other helpers create keys
 * with keytool, read binary attributes from the directory, and capture printed output. start must
 * run before any of them, because they rely on dir, pki and ldapPort.
 */
package com.ibm.xml.xkms.impl;

import com.tivoli.pki.ra.PkRaServer;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The PKI stand-in for the tests, started once on free loopback ports, with the client
 * settings (pk.config and the server bundle on the test class path) pointing at it.
 */
class PkiFixture {
    static File dir;
    static File pki;
    static File iafile;
    static int ldapPort;
    static PkRaServer ra;

    static synchronized void start() throws Exception {
        // Repeat calls return at once, and synchronized keeps two test classes from both starting
        // a server.
        if (ra != null) return;
        dir = Files.createTempDirectory("pki").toFile();
        pki = new File(dir, "pki");
        pki.mkdirs();
        iafile = new File(pki, "iafile");
        // Two lines, a number and a secret, that the request programs take as their last file
        // argument. A file with a different second line fails initial authentication.
        Files.write(iafile.toPath(), "1001\nenroll-secret\n".getBytes());
        int raPort = freePort();
        ldapPort = freePort();

        Properties pk = new Properties();
        pk.setProperty("RA_CMP_PORT", String.valueOf(raPort));
        File pkConfig = new File(dir, "PkConfig.properties");
        store(pk, pkConfig);
        // Client code reads this property to find the RA port.
        System.setProperty("pk.config", pkConfig.getPath());

        Properties server = new Properties();
        // The bundle shipped on the class path is loaded first. Only the paths and the directory
        // port are overridden, and it is then written back over the class path copy.
        server.load(PkiFixture.class.getResourceAsStream("/ibm_xkms_server.properties"));
        server.setProperty("com.ibm.xml.xkms.javapki.path", pki.getPath());
        server.setProperty("com.ibm.xml.xkms.trustcertspath", new File(dir, "ra").getPath());
        server.setProperty("com.ibm.xml.xkms.directory.port", String.valueOf(ldapPort));
        store(server, new File(PkiFixture.class.getResource("/").toURI().getPath(), "ibm_xkms_server.properties"));

        // The server starts last, once both configuration files point at its ports.
        ra = server(raPort, ldapPort);
    }

    /** A stand-in on the fixture's state directory, serving on the given loopback ports. */
    static PkRaServer server(int raPort, int ldapPort) throws Exception {
        Properties p = new Properties();
        // Read relative to the working directory, so the tests must run from the project root.
        p.load(new FileInputStream("samples/xkms/pkra.properties"));
        p.setProperty("ra.port", String.valueOf(raPort));
        // Keeps its state under the fixture's directory. A second server built on the same
        // directory carries on from that state, as the cross-certificate test checks.
        p.setProperty("ra.dir", new File(dir, "ra").getPath());
        p.setProperty("ldap.port", String.valueOf(ldapPort));
        PkRaServer server = new PkRaServer(p);
        // A daemon thread, so a serving loop that is still running does not keep the test JVM
        // alive.
        Thread t = new Thread(server::serve);
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** A key and its self-signed certificate from keytool, with the further keytool options given. */
    static KeyStore.PrivateKeyEntry selfSigned(String alias, String dname, String... options) throws Exception {
        File ks = new File(dir, alias + ".p12");
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-alias", alias, "-dname", dname, "-keystore", ks.getPath(), "-storepass", "changeit"));
        cmd.addAll(Arrays.asList(options));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        // The output is drained first, so keytool cannot block on a full pipe, and a nonzero exit
        // stops the test.
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection("changeit".toCharArray()));
    }

    static int freePort() throws Exception {
        // Port 0 makes the system choose a free port, which is read back after the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void store(Properties p, File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    /** The values of a binary attribute of a directory entry, or null when there is no entry. */
    static byte[][] directory(String dn, String attribute) throws Exception {
        try (LDAPConnection c = new LDAPConnection("localhost", ldapPort)) {
            SearchResultEntry e = c.getEntry(dn);
            // Null also covers an entry that exists without the attribute. Otherwise the result
            // holds one byte array per value.
            return e == null || e.getAttribute(attribute) == null ? null : e.getAttribute(attribute).getValueByteArrays();
        }
    }

    interface Action { void run() throws Exception; }

    /** Runs the action and returns what it printed to standard error and standard output. */
    static String output(Action a) throws Exception {
        // Both streams go to one buffer, so text printed to either one is captured in the order it
        // was printed.
        PrintStream err = System.err, out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        System.setErr(ps);
        System.setOut(ps);
        try {
            a.run();
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
        return buf.toString();
    }
}
