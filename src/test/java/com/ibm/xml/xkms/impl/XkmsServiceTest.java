/*
 * Runs a SimpleAxisServer on a free loopback port with the deployment descriptor from
 * samples/xkms, then drives it two ways: through the SOAP/AXIS XkmsService client, whose
 * parameters soap(...) points at that URL, and through hand-written envelopes sent by post(...).
 * Some checks repeat a call through the DIRECT service in this JVM to read the exception text that
 * the SOAP result codes alone do not show. The server, its URL and the client are static and
 * shared by every test. Enrolments persist, so each test enrols under its own common name to keep
 * its lookups from seeing another test's certificates.
 */
package com.ibm.xml.xkms.impl;

import static org.junit.Assert.*;

import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.xkms.AuthUserInfo;
import com.ibm.xml.xkms.KeyBinding;
import com.ibm.xml.xkms.XkmsLocateParam;
import com.ibm.xml.xkms.XkmsLocateResult;
import com.ibm.xml.xkms.XkmsParam;
import com.ibm.xml.xkms.XkmsRegisterParam;
import com.ibm.xml.xkms.XkmsRegisterResult;
import com.ibm.xml.xkms.XkmsService;
import com.ibm.xml.xkms.XkmsValidateParam;
import com.ibm.xml.xkms.XkmsValidateResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Locate, Validate and Register through the SOAP service (SimpleAxisServer with the shipped
 * deployment) and in-process, against the PKI stand-in.
 */
public class XkmsServiceTest {
    /**
     * Started once in start() and stopped in stop(), shared by all tests of the class.
     */
    static SimpleAxisServer axis;
    /**
     * Endpoint on the port the system granted; soap(...) copies it into each SOAP parameter.
     */
    static String url;
    static XkmsService soap;

    @BeforeClass public static void start() throws Exception {
        PkiFixture.start();
        axis = new SimpleAxisServer();
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds samples/xkms and its server-config.wsdd.
        axis.setMyConfig(new FileProvider(new File("samples/xkms").getAbsolutePath(), "server-config.wsdd"));
        // Port 0 asks the system for any free port, and the socket listens on loopback only; the
        // URL is built from the port actually granted before the socket goes to the server.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        url = "http://localhost:" + socket.getLocalPort() + "/axis/services/XKMS";
        axis.setServerSocket(socket);
        axis.start(true);
        soap = XkmsService.getInstance("SOAP/AXIS");
    }

    @AfterClass public static void stop() {
        axis.stop();
    }

    static String dn(String cn) {
        return "CN=" + cn + ", O=Example, C=US";
    }

    /**
     * Points a parameter at the local server with an empty SOAPAction and returns the same object,
     * so it can wrap a create call.
     */
    static <P extends XkmsParam> P soap(P p) {
        p.setProperty(XkmsParam.PROP_SOAP_SERVICE, url);
        p.setProperty(XkmsParam.PROP_SOAP_ACTION, "");
        return p;
    }

    static KeyInfo names(String name) {
        KeyInfo ki = new KeyInfo();
        ki.setKeyNames(new String[] { name });
        return ki;
    }

    /**
     * The assertion status picks the operation in these tests: Valid enrols, Indeterminate
     * recovers and Invalid revokes. Pass phrases are left to the caller.
     */
    static XkmsRegisterParam registration(String name, int status, int usage) {
        XkmsRegisterParam p = soap(soap.createXkmsRegisterParam());
        KeyBinding proto = new KeyBinding();
        proto.setStatus(status);
        proto.setKeyUsage(usage);
        proto.setKeyInfo(names(name));
        p.setPrototype(proto);
        p.setAuthInfo(new AuthUserInfo());
        p.addRespond("KeyName");
        p.addRespond("KeyValue");
        p.addRespond("X509Cert");
        return p;
    }

    /**
     * Uses the enrollment phrase the service accepts and the revocation phrase that
     * registerEnrolsRevokesAndRecovers later revokes with.
     */
    static XkmsRegisterResult enrol(String name, int usage) {
        XkmsRegisterParam p = registration(name, KeyBinding.ASSERTION_VALID, usage);
        p.setAuthPassPhrase("Enrollment Secret");
        p.setRevocationPassPhrase("revoke words");
        return soap.register(p);
    }

    /**
     * Responds are appended to whatever the parameter already holds, so callers pass a freshly
     * created parameter each time.
     */
    static XkmsLocateResult locate(XkmsService service, XkmsLocateParam p, KeyInfo query, String... responds) {
        p.setKeyInfo(query);
        for (String r : responds) p.addRespond(r);
        return service.locate(p);
    }

    /**
     * Result key infos arrive as DOM elements and are parsed back into KeyInfo objects.
     */
    static KeyInfo answer(Object element) throws Exception {
        return new KeyInfo((Element) element);
    }

    /**
     * The query carries both the name and the certificate, so validation can fail on a name or on
     * a certificate that does not match.
     */
    static XkmsValidateResult validate(String name, X509Certificate cert, int usage) {
        XkmsValidateParam p = soap(soap.createXkmsValidateParam());
        KeyBinding q = new KeyBinding();
        KeyInfo ki = names(name);
        KeyInfo.X509Data x = new KeyInfo.X509Data();
        x.setCertificate(cert);
        ki.setX509Data(new KeyInfo.X509Data[] { x });
        q.setKeyInfo(ki);
        q.setKeyUsage(usage);
        p.setQuery(q);
        p.addRespond("KeyName");
        p.addRespond("X509Cert");
        return soap.validate(p);
    }

    /**
     * Takes the first certificate of the first answer, which is enough where the name has one
     * certificate, as in each test that calls this.
     */
    static X509Certificate certificateOf(String name) throws Exception {
        XkmsLocateResult r = locate(soap, soap(soap.createXkmsLocateParam()), names(name), "X509Cert");
        return answer(r.getKeyInfoElements().iterator().next()).getX509Data()[0].getCertificates()[0];
    }

    /**
     * Wraps body in a SOAP 1.1 envelope, posts it and returns the reply as text.
     */
    static String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
                       + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
        }
        // For status codes of 400 and above HttpURLConnection throws from getInputStream, so the
        // error stream is read instead; a SOAP fault arrives there.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
    }

    @Test public void soapServiceAnswersEachRequestElement() throws Exception {
        // The element name selects the operation, as the fault for Unknown below shows; requests
        // use the XKMS schema namespace.
        String ns = " xmlns=\"http://www.xkms.org/schema/xkms-2001-01-20\"";
        String keyInfo = "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:KeyName>" + dn("Nobody") + "</ds:KeyName></ds:KeyInfo>";
        String located = post("<Locate" + ns + "><Query>" + keyInfo + "</Query><Respond><string>KeyName</string></Respond></Locate>");
        // (?s) lets the dot cross newlines, and Result may or may not carry an ns1 prefix; Nobody
        // is never enrolled, so the answer is NoMatch.
        assertTrue(located, located.matches("(?s).*LocateResult.*<(ns1:)?Result>NoMatch<.*"));
        String validated = post("<Validate" + ns + "><Query><Status>Valid</Status>" + keyInfo + "</Query><Respond><string>KeyName</string></Respond></Validate>");
        assertTrue(validated, validated.contains("ValidateResult"));
        // An element with no matching operation must come back as a fault naming it.
        String fault = post("<Unknown" + ns + "/>");
        assertTrue(fault, fault.contains("<faultstring>java.lang.RuntimeException: No such method: Unknown</faultstring>"));
    }

    @Test public void locateAnswersOverSoapAndInProcess() throws Exception {
        String name = dn("Lou");
        // Result code 1 is success in these tests; 2 is no match and 4 a failure, as the later
        // assertions show.
        assertEquals(1, enrol(name, KeyBinding.USAGE_SIGNATURE).getResult());
        // Asking for every respond type at once checks that name, key value, certificate, chain
        // and CRL can all come back in one answer.
        XkmsLocateResult r = locate(soap, soap(soap.createXkmsLocateParam()), names(name), "KeyName", "KeyValue", "X509Cert", "X509Chain", "X509CRL");
        assertEquals(1, r.getResult());
        KeyInfo ki = answer(r.getKeyInfoElements().iterator().next());
        assertEquals(name, ki.getKeyNames()[0]);
        X509Certificate cert = ki.getX509Data()[0].getCertificates()[0];
        // The KeyValue must be exactly the certificate's public key.
        assertEquals(cert.getPublicKey(), ki.getKeyValue());
        // the path built to the trust anchor holds the certificate; the CRL is the CA's
        KeyInfo.X509Data[] data = ki.getX509Data();
        // The located certificate leads the last X509Data entry, so the path is listed ending with
        // the end entity.
        assertEquals(cert, data[data.length - 1].getCertificates()[0]);
        boolean crl = false;
        // Any single entry carrying a CRL is enough.
        for (KeyInfo.X509Data x : data) crl |= x.getCRL() != null;
        assertTrue(crl);

        // two certificates for one name
        assertEquals(1, enrol(name, KeyBinding.USAGE_ENCRYPTION).getResult());
        r = locate(soap, soap(soap.createXkmsLocateParam()), names(name), "KeyName", "X509Cert");
        assertEquals(1, r.getResult());
        assertEquals(2, r.getKeyInfoElements().size());

        // The same lookup the raw envelope above receives as NoMatch gives code 2 here.
        assertEquals(2, locate(soap, soap(soap.createXkmsLocateParam()), names(dn("Nobody")), "KeyName").getResult());
        KeyInfo noName = new KeyInfo();
        noName.setKeyValue(cert.getPublicKey());
        // A key value with no name cannot be looked up and gives code 4; the reason is checked
        // only in-process below.
        r = locate(soap, soap(soap.createXkmsLocateParam()), noName, "KeyName");
        assertEquals(4, r.getResult());

        // DIRECT runs the same lookup in this JVM; its parameters get their properties from
        // XkmsProperty instead of the SOAP URL.
        XkmsService direct = XkmsService.getInstance("DIRECT");
        XkmsLocateParam p = direct.createXkmsLocateParam();
        XkmsProperty.getInstance().copyAllProperties(p);
        r = locate(direct, p, names(name), "KeyName", "X509Cert");
        assertEquals(1, r.getResult());
        assertEquals(2, r.getKeyInfoElements().size());
        p = direct.createXkmsLocateParam();
        XkmsProperty.getInstance().copyAllProperties(p);
        r = locate(direct, p, noName, "KeyName");
        assertEquals(4, r.getResult());
        assertTrue(r.getException().getMessage().contains("No KeyName, X509SubjectName or X509IssuerName"));
    }

    @Test public void validateTellsValidInvalidAndUsageMismatch() throws Exception {
        String name = dn("Val");
        assertEquals(1, enrol(name, KeyBinding.USAGE_SIGNATURE).getResult());
        X509Certificate cert = certificateOf(name);
        XkmsValidateResult r = validate(name, cert, KeyBinding.USAGE_SIGNATURE);
        assertEquals(1, r.getResult());
        KeyBinding b = (KeyBinding) r.getKeyBindings().get(0);
        assertEquals(KeyBinding.ASSERTION_VALID, b.getStatus());
        // Whole seconds are compared because the dateTime form written by Helpers has no fraction.
        assertEquals(cert.getNotAfter().getTime() / 1000, b.getValidityIntervalNotAfter().getTime() / 1000);

        // The same DN without spaces after the commas must be reported Invalid, so the name has to
        // match as spelled.
        r = validate("CN=Val,O=Example,C=US", cert, KeyBinding.USAGE_SIGNATURE);
        assertEquals(KeyBinding.ASSERTION_INVALID, ((KeyBinding) r.getKeyBindings().get(0)).getStatus());
        // The CA's own certificate presented under Val's name is Invalid as well.
        r = validate(name, PkiFixture.ra.getCaCertificate(), KeyBinding.USAGE_SIGNATURE);
        assertEquals(KeyBinding.ASSERTION_INVALID, ((KeyBinding) r.getKeyBindings().get(0)).getStatus());
        // Val's key was enrolled for signature only, so asking about encryption gives code 4
        // rather than an Invalid binding.
        assertEquals(4, validate(name, cert, KeyBinding.USAGE_ENCRYPTION).getResult());
        XkmsService direct = XkmsService.getInstance("DIRECT");
        XkmsValidateParam p = direct.createXkmsValidateParam();
        XkmsProperty.getInstance().copyAllProperties(p);
        // In-process the query carries only the name, and the exception text states the usage
        // mismatch.
        KeyBinding q = new KeyBinding();
        q.setKeyInfo(names(name));
        q.setKeyUsage(KeyBinding.USAGE_ENCRYPTION);
        p.setQuery(q);
        p.addRespond("KeyName");
        r = direct.validate(p);
        assertEquals(4, r.getResult());
        assertEquals("Corresponding certificate(s) found but KeyUsage mismatch", r.getException().getMessage());
    }

    @Test public void registerEnrolsRevokesAndRecovers() throws Exception {
        String name = dn("Reg");
        // The prototype has no key value, and the returned private key's modulus must match the
        // certificate's public key.
        XkmsRegisterResult r = enrol(name, KeyBinding.USAGE_SIGNATURE);
        assertEquals(1, r.getResult());
        X509Certificate cert = certificateOf(name);
        RSAPrivateKey key = (RSAPrivateKey) r.getPrivateKey();
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus());

        // Indeterminate status with a recovery pass phrase asks for the held private key; its
        // exponent must equal the one returned at enrolment.
        XkmsRegisterParam recover = registration(name, KeyBinding.ASSERTION_INDETERMINATE, KeyBinding.USAGE_SIGNATURE);
        recover.setRecoveryPassPhrase("Recovery Secret");
        XkmsRegisterResult recovered = soap.register(recover);
        assertEquals(1, recovered.getResult());
        assertEquals(key.getPrivateExponent(), ((RSAPrivateKey) recovered.getPrivateKey()).getPrivateExponent());
        recover = registration(name, KeyBinding.ASSERTION_INDETERMINATE, KeyBinding.USAGE_SIGNATURE);
        // A wrong recovery phrase yields an exception message instead of a key.
        recover.setRecoveryPassPhrase("wrong");
        assertTrue(soap.register(recover).getException().getMessage().contains("Recovery pass phrase incorrect"));

        XkmsRegisterParam revoke = registration(name, KeyBinding.ASSERTION_INVALID, KeyBinding.USAGE_SIGNATURE);
        // The revocation phrase must match the one given at enrolment, "revoke words".
        revoke.setRevocationPassPhrase("wrong words");
        assertTrue(soap.register(revoke).getException().getMessage().contains("Revocation pass phrase incorrect"));
        revoke = registration(name, KeyBinding.ASSERTION_INVALID, KeyBinding.USAGE_SIGNATURE);
        revoke.setRevocationPassPhrase("revoke words");
        XkmsRegisterResult revoked = soap.register(revoke);
        assertEquals(1, revoked.getResult());
        assertEquals(KeyBinding.ASSERTION_INVALID, ((KeyBinding) revoked.getAnswers().get(0)).getStatus());
        // The CA's CRL is read as raw bytes from its directory entry and must now list the
        // certificate.
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(
            PkiFixture.directory("CN=Test CA,O=Example,C=US", "certificateRevocationList;binary")[0]));
        assertTrue(crl.isRevoked(cert));

        // Eve is a fresh name, so only the wrong auth phrase, which keys the KeyBindingAuth
        // signature, can make this request fail.
        XkmsRegisterParam wrongAuth = registration(dn("Eve"), KeyBinding.ASSERTION_VALID, KeyBinding.USAGE_SIGNATURE);
        wrongAuth.setAuthPassPhrase("not the secret");
        wrongAuth.setRevocationPassPhrase("x");
        assertTrue(soap.register(wrongAuth).getException().getMessage().contains("Signature in KeyBindingAuth element is invalid"));
    }

    @Test public void registerCertifiesAClientKeyWithProofOfPossession() throws Exception {
        String name = dn("Kim");
        // The client owns this key pair: its public key goes in the prototype and its private key
        // and certificate are handed to the request for the ProofOfPossession signature.
        KeyStore.PrivateKeyEntry own = PkiFixture.selfSigned("kim", name);
        PublicKey key = own.getCertificate().getPublicKey();
        XkmsRegisterParam p = registration(name, KeyBinding.ASSERTION_VALID, KeyBinding.USAGE_SIGNATURE);
        KeyInfo ki = names(name);
        ki.setKeyValue(key);
        p.getPrototype().setKeyInfo(ki);
        p.setAuthPassPhrase("Enrollment Secret");
        p.setRevocationPassPhrase("kim words");
        p.setPrivateKey(own.getPrivateKey());
        p.setCertificate((X509Certificate) own.getCertificate());
        XkmsRegisterResult[] r = new XkmsRegisterResult[1];
        // PkiFixture.output runs the call and returns what it printed; the one-element array lets
        // the lambda hand the result out, since it can only capture effectively final locals.
        String printed = PkiFixture.output(() -> r[0] = soap.register(p));
        assertTrue(printed, printed.contains("Register: Signature in <ProofOfPossession> element verified"));
        assertEquals(1, r[0].getResult());
        // The key came from the client, so no private key is returned, and the new certificate
        // must hold the client's public key.
        assertNull(r[0].getPrivateKey());
        assertEquals(key, certificateOf(name).getPublicKey());
    }
}
