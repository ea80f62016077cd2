/*
 * Tests sign a fixed Order document with TemplateGenerator and SignatureContext, serialize it,
 * parse it again and verify it, so each check includes the text round trip. Keys are made once
 * before all tests: generated RSA and DSA pairs, plus a self-signed RSA certificate and a CRL from
 * keytool, whose private key is read back from a PKCS12 store. sign and verify each give their
 * SignatureContext an AdHocIDResolver over their own document. Further tests compare canonical
 * forms and reference digests with the JDK's javax.xml.crypto implementation, and check KeyInfo
 * building and parsing, HMAC output length and DSA signature values.
 */
package com.ibm.xml.dsig;

import static org.junit.Assert.*;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.dsig.util.AdHocIDResolver;
import com.ibm.xml.dsig.util.Base64;
import com.ibm.xml.dsig.util.SimpleKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Signing, verifying and KeyInfo, as a program joins them.
 */
public class XSignatureTest {

    /**
     * A class rule, since the static setup writes the keystore and CRL here; one folder serves all
     * tests and is deleted after the class.
     */
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Inclusive canonicalization; appending "#WithComments" names the form that keeps comments, as
     * the canonicalization and digest tests do.
     */
    static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    /**
     * Holds a comment, an Item with Id "item1" and a Price; tests change "10 apples" or the Price
     * to see what a signature covers.
     */
    static final String DOC = "<Order xmlns=\"urn:example\"><!-- note --><Item Id=\"item1\">10 apples</Item><Price>3</Price></Order>";
    /**
     * Static keys, certificate and CRL are set once by keys() and shared read-only by every test.
     */
    static KeyPair rsa;
    static KeyPair dsa;
    static X509Certificate cert;
    static X509CRL crl;

    /** A self-signed certificate and a CRL from keytool. */
    @BeforeClass public static void keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        rsa = kpg.generateKeyPair();
        kpg = KeyPairGenerator.getInstance("DSA");
        kpg.initialize(1024);
        dsa = kpg.generateKeyPair();
        File ks = new File(dir.getRoot(), "ks.p12");
        File crlFile = new File(dir.getRoot(), "x.crl");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // A validity of 2 days keeps the certificate current for the run.
        run(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "a", "-dname", "CN=Signer,O=Example",
            "-keystore", ks.getPath(), "-storepass", "changeit", "-validity", "2");
        // The CRL is issued with the same key pair, alias a, so it and the certificate come from
        // one issuer.
        run(keytool, "-gencrl", "-alias", "a", "-id", "5", "-file", crlFile.getPath(), "-keystore", ks.getPath(), "-storepass", "changeit");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "changeit".toCharArray());
        cert = (X509Certificate) store.getCertificate("a");
        crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new FileInputStream(crlFile));
        // The certificate's key pair differs from rsa;
        // verifyTakesTheKeyFromKeyInfoAndReportsFaults relies on that to verify with the wrong
        // key.
        rsaWithCert = new KeyPair(cert.getPublicKey(), (java.security.PrivateKey) store.getKey("a", "changeit".toCharArray()));
    }
    /**
     * Declared after keys() but assigned only inside it, so the order of declarations does not
     * matter.
     */
    static KeyPair rsaWithCert;

    /**
     * Output is read to its end before waitFor so the child cannot block on a full pipe; each
     * command must exit with 0.
     */
    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    static Document parse(String xml) throws Exception {
        return DOMUtil.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** Signs a template over uri in a fresh document and returns the serialized document. */
    static String sign(String method, Key key, String uri, KeyInfo ki, String... transforms) throws Exception {
        Document doc = parse(DOC);
        TemplateGenerator tg = new TemplateGenerator(doc, XSignature.SHA1, C14N, method);
        Reference ref = tg.createReference(uri);
        for (String transform : transforms) {
            // Transforms starting with "http" are taken as algorithm URIs, everything else as an
            // XPath filter expression.
            if (transform.startsWith("http")) ref.addTransform(transform);
            else ref.addXPathTransform(transform);
        }
        tg.addReference(ref);
        Element sig = tg.getSignatureElement();
        // The Signature goes inside Order before signing, and any KeyInfo is inserted before sign,
        // so both are in the serialized result.
        doc.getDocumentElement().appendChild(sig);
        if (ki != null) ki.insertTo(sig);
        SignatureContext sc = new SignatureContext();
        sc.setIDResolver(new AdHocIDResolver(doc));
        sc.sign(sig, key);
        // Returning text makes verify parse a fresh document, as a receiver would.
        return DOMUtil.serializeElement(doc.getDocumentElement());
    }

    static Validity verify(String signed, Key key) throws Exception {
        Document doc = parse(signed);
        // The first Signature in the XML Signature namespace is the one sign() appended.
        Element sig = (Element) doc.getElementsByTagNameNS(XSignature.XMLDSIG_NAMESPACE, "Signature").item(0);
        SignatureContext vc = new SignatureContext();
        vc.setIDResolver(new AdHocIDResolver(doc));
        // A null key makes verification take the key from KeyInfo, as
        // verifyTakesTheKeyFromKeyInfoAndReportsFaults shows.
        return vc.verify(sig, key);
    }

    @Test public void versionPrintsTheRelease() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is redirected to catch what Version.main prints, and restored in finally even
        // if main throws.
        System.setOut(new PrintStream(buf));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("0.9.10", buf.toString().trim());
    }

    @Test public void signWithEachMethodAndReferenceKind() throws Exception {
        String enveloped = XSignature.XMLDSIG_NAMESPACE + "enveloped-signature";
        // An RSA signature over the Item found by its Id; no enveloped transform is needed because
        // the Signature is outside the Item.
        assertTrue(verify(sign(SignatureMethod.RSA, rsa.getPrivate(), "#item1", null), rsa.getPublic()).getCoreValidity());
        // The "" reference covers the whole document, which holds the Signature, so the
        // enveloped-signature transform removes it before the digest.
        assertTrue(verify(sign(SignatureMethod.DSA, dsa.getPrivate(), "", null, enveloped), dsa.getPublic()).getCoreValidity());
        // HMAC uses the same secret key to sign and to verify.
        SimpleKey hmac = new SimpleKey("secret".getBytes());
        assertTrue(verify(sign(SignatureMethod.HMAC, hmac, "#item1", null), hmac).getCoreValidity());
        String xpath = sign(SignatureMethod.RSA, rsa.getPrivate(), "", null, "ancestor-or-self::*[local-name()='Item']");
        assertTrue(verify(xpath, rsa.getPublic()).getCoreValidity());
        // the XPath keeps only the Item: a change elsewhere leaves the signature valid
        assertTrue(verify(xpath.replace("<Price>3", "<Price>4"), rsa.getPublic()).getCoreValidity());
        // Changing the Item's own text breaks the digest, so core validity fails.
        assertFalse(verify(xpath.replace("10 apples", "11 apples"), rsa.getPublic()).getCoreValidity());
    }

    @Test public void hmacOutputLengthIsWrittenAndReadInBits() throws Exception {
        Document doc = parse(DOC);
        // The template's SignatureMethod has no output length; lines below swap it for one built
        // with 96 bits.
        TemplateGenerator tg = new TemplateGenerator(doc, XSignature.SHA1, C14N, SignatureMethod.HMAC);
        tg.addReference(tg.createReference("#item1"));
        Element sig = tg.getSignatureElement();
        doc.getDocumentElement().appendChild(sig);
        Element signedInfo = XSignature.getFirstChild(sig, "SignedInfo");
        Element method = new AlgorithmFactory().getSignatureMethod(SignatureMethod.HMAC, Integer.valueOf(96)).createElement(doc);
        // The swap happens before signing, so the signed SignedInfo includes HMACOutputLength.
        signedInfo.replaceChild(method, XSignature.getFirstChild(signedInfo, "SignatureMethod"));
        SimpleKey key = new SimpleKey("secret".getBytes());
        SignatureContext sc = new SignatureContext();
        sc.setIDResolver(new AdHocIDResolver(doc));
        sc.sign(sig, key);
        assertEquals("96", DOMUtil.getStringValue(XSignature.getFirstChild(method, "HMACOutputLength")));
        // 96 bits is 96 / 8 = 12 bytes, so the decoded SignatureValue must be exactly 12 bytes
        // long.
        assertEquals(12, Base64.decode(DOMUtil.getStringValue(XSignature.getFirstChild(sig, "SignatureValue"))).length);
        Validity v = verify(DOMUtil.serializeElement(doc.getDocumentElement()), key);
        assertTrue(v.getSignedInfoMessage(), v.getCoreValidity());
    }

    @Test public void verifyTakesTheKeyFromKeyInfoAndReportsFaults() throws Exception {
        KeyInfo withValue = new KeyInfo();
        withValue.setKeyValue(rsa.getPublic());
        // The RSA public key is placed in KeyValue, so verify with a null key can still check it.
        String signed = sign(SignatureMethod.RSA, rsa.getPrivate(), "#item1", withValue);
        Validity v = verify(signed, null);
        assertTrue(v.getCoreValidity());
        assertNull(v.getSignedInfoMessage());
        // One reference, and a null message both for SignedInfo and for reference 0, mean no fault
        // was found.
        assertEquals(1, v.getNumberOfReferences());
        assertNull(v.getReferenceMessage(0));

        KeyInfo withCert = new KeyInfo();
        KeyInfo.X509Data x5 = new KeyInfo.X509Data();
        x5.setCertificate(cert);
        withCert.setX509Data(new KeyInfo.X509Data[] { x5 });
        // With only a certificate in X509Data, the verifier takes the public key from the
        // certificate.
        assertTrue(verify(sign(SignatureMethod.RSA, rsaWithCert.getPrivate(), "#item1", withCert), null).getCoreValidity());

        // Changing the Item breaks only the reference digest; SignedInfo is unchanged, so its own
        // check still passes and its message stays null.
        Validity altered = verify(signed.replace("10 apples", "11 apples"), null);
        assertFalse(altered.getCoreValidity());
        assertEquals("DigestValue mismatched.", altered.getReferenceMessage(0));
        assertNull(altered.getSignedInfoMessage());

        // With the wrong public key the digests still match but the SignatureValue check fails.
        Validity wrongKey = verify(signed, rsaWithCert.getPublic());
        assertFalse(wrongKey.getCoreValidity());
        assertNull(wrongKey.getReferenceMessage(0));
        assertEquals("SignatureValue mismatched.", wrongKey.getSignedInfoMessage());

        // Neither a key nor KeyInfo: verification fails with a message about the missing KeyInfo.
        Validity noKey = verify(sign(SignatureMethod.RSA, rsa.getPrivate(), "#item1", null), null);
        assertFalse(noKey.getCoreValidity());
        assertEquals("No KeyInfo element.", noKey.getSignedInfoMessage());
    }

    @Test public void keyInfoIsBuiltAndParsedBack() throws Exception {
        Document doc = parse(DOC);
        TemplateGenerator tg = new TemplateGenerator(doc, XSignature.SHA1, C14N, SignatureMethod.RSA);
        Element sig = tg.getSignatureElement();
        doc.getDocumentElement().appendChild(sig);
        KeyInfo ki = new KeyInfo();
        ki.setKeyNames(new String[] { "alice" });
        ki.setKeyValue(dsa.getPublic());
        KeyInfo.X509Data x5 = new KeyInfo.X509Data();
        x5.setCertificate(cert);
        // After this call, the parsed X509Data for the certificate also yields a serial number,
        // issuer and subject names and an SKI.
        x5.setParameters(cert, true, true, true);
        KeyInfo.X509Data x5crl = new KeyInfo.X509Data();
        x5crl.setCRL(crl);
        // The CRL goes in a second X509Data, so the parsed array holds two entries in this order.
        ki.setX509Data(new KeyInfo.X509Data[] { x5, x5crl });
        ki.insertTo(sig);

        // KeyInfo is looked for in a reparsed copy, so parsing works from text and not from the
        // objects set above.
        Element kiElement = KeyInfo.searchForKeyInfo((Element) parse(DOMUtil.serializeElement(doc.getDocumentElement()))
            .getElementsByTagNameNS(XSignature.XMLDSIG_NAMESPACE, "Signature").item(0));
        KeyInfo parsed = new KeyInfo(kiElement);
        assertArrayEquals(new String[] { "alice" }, parsed.getKeyNames());
        assertEquals(dsa.getPublic(), parsed.getKeyValue());
        KeyInfo.X509Data[] data = parsed.getX509Data();
        assertEquals(2, data.length);
        assertEquals(cert, data[0].getCertificates()[0]);
        assertEquals(cert.getSerialNumber(), data[0].getSerialNumbers()[0]);
        assertTrue(data[0].getIssuerNames()[0].contains("CN=Signer"));
        assertTrue(data[0].getSubjectNames()[0].contains("O=Example"));
        assertEquals(20, ((byte[]) data[0].getSKIs()[0]).length);
        assertEquals(crl, data[1].getCRL());

        KeyInfo rsaKi = new KeyInfo();
        rsaKi.setKeyValue(rsa.getPublic());
        // getKeyInfoElement builds a stand-alone element in a new document; the RSA key must parse
        // back equal.
        Element el = rsaKi.getKeyInfoElement(DOMUtil.newDocument());
        assertEquals(rsa.getPublic(), new KeyInfo(el).getKeyValue());
    }

    @Test public void dsaSignaturesAlwaysVerify() throws Exception {
        // r or s with a leading zero or high bit must still give a valid DER encoding
        SignatureMethod m = new AlgorithmFactory().getSignatureMethod(SignatureMethod.DSA, null);
        // A fixed seed gives the same 400 messages on every run; that many signatures makes r or s
        // values with a leading zero or high bit likely.
        Random random = new Random(1);
        for (int i = 0; i < 400; i++) {
            byte[] data = new byte[16];
            random.nextBytes(data);
            // initSign comes before each update, since each signature is computed from fresh
            // state.
            m.initSign(dsa.getPrivate());
            m.update(data);
            byte[] value = m.sign();
            // The value is r and s as two 20-byte integers joined, 40 bytes, the XML Signature
            // form for DSA, not DER.
            assertEquals(40, value.length);
            m.initVerify(dsa.getPublic());
            m.update(data);
            assertTrue(m.verify(value));
        }
    }

    @Test public void canonicalFormEqualsTheJdks() throws Exception {
        // The input holds a declaration, a PI before and a comment after the root, default and
        // prefixed namespaces, attributes out of order, entities in attribute and text, a CR
        // reference, xml:lang and an empty element.
        String xml = "<?xml version=\"1.0\"?>\n<?pi data?>\n<a:r xmlns:a=\"urn:a\" xmlns=\"urn:d\" z=\"1\" a:b=\"2\" b='&lt;&quot;'>"
            + "<!-- c --><e xmlns=\"\" xml:lang=\"en\"><f a:x=\"y\">t&amp;x&#13;</f><g/></e><?p q?></a:r>\n<!-- after -->";
        for (boolean comments : new boolean[] { true, false }) {
            ByteArrayOutputStream ours = new ByteArrayOutputStream();
            new AlgorithmFactory().getCanonicalizer(comments ? C14N + "#WithComments" : C14N).canonicalize(parse(xml), ours);
            CanonicalizationMethod cm = XMLSignatureFactory.getInstance("DOM").newCanonicalizationMethod(
                comments ? CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS : CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null);
            // The JDK transform gets the raw bytes as an octet stream and parses them itself, then
            // its output is compared as text with ours.
            OctetStreamData jdk = (OctetStreamData) cm.transform(new OctetStreamData(new ByteArrayInputStream(xml.getBytes("UTF-8"))), null);
            assertEquals(new String(jdk.getOctetStream().readAllBytes(), "UTF-8"), ours.toString("UTF-8"));
        }
    }

    /** Comments reach the digest only for an xpointer reference with a C14N#WithComments transform. */
    @Test public void commentsInTheDigestAgreeWithTheJdk() throws Exception {
        String enveloped = XSignature.XMLDSIG_NAMESPACE + "enveloped-signature";
        // Each case is a reference URI followed by its transforms; a "#" URI with xpointer selects
        // the whole document, comments included.
        String[][] cases = { { "", enveloped, C14N + "#WithComments" }, { "#xpointer(/)", enveloped } };
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        for (String[] c : cases) {
            String[] transforms = Arrays.copyOfRange(c, 1, c.length);
            Document ours = parse(sign(SignatureMethod.RSA, rsa.getPrivate(), c[0], null, transforms));
            DOMValidateContext vc = new DOMValidateContext(rsa.getPublic(),
                ours.getElementsByTagNameNS(XSignature.XMLDSIG_NAMESPACE, "Signature").item(0));
            vc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the library signs with SHA-1
            assertTrue(c[0], f.unmarshalXMLSignature(vc).validate(vc));

            // The other direction: the JDK signs DOC with the same reference and transforms, and
            // this library must verify the result.
            List ts = new ArrayList();
            for (String t : transforms) ts.add(f.newTransform(t, (TransformParameterSpec) null));
            javax.xml.crypto.dsig.SignedInfo si = f.newSignedInfo(
                f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod(javax.xml.crypto.dsig.SignatureMethod.RSA_SHA1, null),
                Collections.singletonList(f.newReference(c[0], f.newDigestMethod(DigestMethod.SHA1, null), ts, null, null)));
            Document jdk = parse(DOC);
            // The JDK appends its Signature to the document element, where sign() places its own,
            // so the enveloped transform acts on the same spot.
            f.newXMLSignature(si, null).sign(new DOMSignContext(rsa.getPrivate(), jdk.getDocumentElement()));
            Validity v = verify(DOMUtil.serializeElement(jdk.getDocumentElement()), rsa.getPublic());
            // The message names the case and the reference fault, if any.
            assertTrue(c[0] + " " + v.getReferenceMessage(0), v.getCoreValidity());
        }
    }
}
