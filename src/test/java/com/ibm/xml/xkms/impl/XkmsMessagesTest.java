/*
 * Builds Locate, Validate and Register parameters and a Register result in memory, writes each to
 * a DOM element and reads it back into a fresh object with the matching fromDOM, then compares the
 * fields that matter. Nothing goes over the network. Reading a signed register request checks its
 * signature without the reader being handed the pass phrase, and a failed check is recorded on the
 * object rather than thrown. The last test checks the Helpers rules directly: pass-phrase
 * normalising, the HMAC count and dateTime conversion both ways.
 */
package com.ibm.xml.xkms.impl;

import static org.junit.Assert.*;

import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.util.Base64;
import com.ibm.xml.xkms.AuthUserInfo;
import com.ibm.xml.xkms.KeyBinding;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The XKMS request and result elements written and read back, and the pass-phrase rules.
 */
public class XkmsMessagesTest {

    @BeforeClass public static void settings() throws Exception {
        PkiFixture.start();
    }

    /**
     * Builds a KeyInfo holding a single KeyName, the only identifier these round trips compare.
     */
    static KeyInfo names(String name) {
        KeyInfo ki = new KeyInfo();
        ki.setKeyNames(new String[] { name });
        return ki;
    }

    @Test public void locateAndValidateRequestsRoundTrip() throws Exception {
        LocateParam locate = new LocateParam();
        locate.setKeyInfo(names("CN=Alice, O=Example, C=US"));
        locate.addRespond("KeyName");
        locate.addRespond("X509Cert");
        LocateParam read = new LocateParam();
        // fromDOM is static and fills the object passed in, so each read starts from a fresh
        // instance and nothing can carry over from the writer.
        LocateParam.fromDOM(read, locate.toDOM());
        assertEquals("CN=Alice, O=Example, C=US", new KeyInfo(read.getKeyInfo()).getKeyNames()[0]);
        assertEquals(locate.getResponds(), read.getResponds());

        ValidateParam validate = new ValidateParam();
        KeyBinding q = new KeyBinding();
        q.setKeyInfo(names("CN=Bob, O=Example, C=US"));
        // Both usage bits are set at once so the check below fails if either flag is lost on the
        // way through the element.
        q.setKeyUsage(KeyBinding.USAGE_SIGNATURE | KeyBinding.USAGE_ENCRYPTION);
        validate.setQuery(q);
        validate.addRespond("KeyValue");
        ValidateParam readV = new ValidateParam();
        ValidateParam.fromDOM(readV, validate.toDOM());
        assertEquals(q.getKeyUsage(), readV.getQuery().getKeyUsage());
        assertEquals("CN=Bob, O=Example, C=US", new KeyInfo(readV.getQuery().getKeyInfo()).getKeyNames()[0]);
        assertEquals(validate.getResponds(), readV.getResponds());
    }

    @Test public void registerRequestIsSignedAndVerified() throws Exception {
        RegisterParam register = new RegisterParam();
        KeyBinding proto = new KeyBinding();
        proto.setStatus(KeyBinding.ASSERTION_VALID);
        proto.setKeyUsage(KeyBinding.USAGE_SIGNATURE);
        proto.setKeyInfo(names("CN=Carol, O=Example, C=US"));
        register.setPrototype(proto);
        register.setAuthInfo(new AuthUserInfo());
        register.setAuthPassPhrase("Enrollment  SECRET");   // white space and case do not count
        register.setRevocationPassPhrase("carol words");
        register.addRespond("KeyName");
        Element element = register.toDOM();
        RegisterParam read = new RegisterParam();
        RegisterParam.fromDOM(read, element);
        // A null verify exception means the KeyBindingAuth signature checked out; a failure is
        // recorded here instead of thrown, as the last step of this test shows.
        assertNull(read.getVerifyException());
        assertEquals("CN=Carol, O=Example, C=US", new KeyInfo(read.getPrototype().getKeyInfo()).getKeyNames()[0]);
        // the prototype carries HMAC3(HMAC2(revocation phrase)) for a later revocation
        byte[] expected = Helpers.hmacSha1(Helpers.hmacSha1("carolwords".getBytes(), 2), 3);
        // Worked through: "carol words" loses its space to become carolwords, is hashed with count
        // 2, and that digest is hashed again with count 3; the prototype holds the result in
        // Base64.
        assertArrayEquals(expected, Base64.decode(read.getPrototype().getPassPhrase()));
        // a request read in and written out again keeps its KeyBindingAuth
        RegisterParam forwarded = new RegisterParam();
        RegisterParam.fromDOM(forwarded, read.toDOM());
        assertNotNull(forwarded.getAuthInfo().getKeyBindingAuth());
        // nor are responds or a revocation pass phrase needed
        RegisterParam bare = new RegisterParam();
        bare.setPrototype(proto);
        bare.setAuthInfo(new AuthUserInfo());
        bare.setAuthPassPhrase("Enrollment Secret");
        // read is reassigned inside the call, so the verify check below looks at this bare request
        // and not the earlier one.
        RegisterParam.fromDOM(read = new RegisterParam(), bare.toDOM());
        assertNull(read.getVerifyException());

        // The same writer is reused with only the auth phrase changed, so the failure below can
        // only come from that phrase.
        register.setAuthPassPhrase("another secret");
        read = new RegisterParam();
        RegisterParam.fromDOM(read, register.toDOM());
        assertNotNull(read.getVerifyException());
    }

    @Test public void registerResultCarriesTheEncryptedPrivateKey() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) kpg.generateKeyPair().getPrivate();
        RegisterResult result = new RegisterResult();
        result.setResult(1);
        KeyBinding answer = new KeyBinding();
        answer.setStatus(KeyBinding.ASSERTION_VALID);
        answer.setKeyInfo(names("CN=Dan, O=Example, C=US"));
        result.addAnswer(answer);
        result.setPrivateKey(key);
        result.setPassPhrase("dan words");
        Element element = RegisterResult.toDOM(result);
        RegisterResult read = new RegisterResult();
        // The private key travels encrypted under the pass phrase, so the reader needs the same
        // phrase before fromDOM, which decrypts while parsing.
        read.setPassPhrase("dan words");
        read.fromDOM(element);
        assertEquals(1, read.getResult());
        assertEquals(KeyBinding.ASSERTION_VALID, ((KeyBinding) read.getAnswers().get(0)).getStatus());
        assertEquals(key.getPrivateExponent(), ((RSAPrivateKey) read.getPrivateKey()).getPrivateExponent());
        assertEquals(key.getModulus(), ((RSAPrivateKey) read.getPrivateKey()).getModulus());
        assertEquals(key, read.getPrivateKey());
    }

    @Test public void passPhrasesAndDatesFollowTheRules() throws Exception {
        // All white space, tabs and newlines included, is removed and letters are lowered.
        assertEquals("enrollmentsecret", Helpers.processPassPhrase(" Enrollment\tSecret\n"));
        // The count must act modulo 256: 257 gives the same digest as 1, while 1 and 2 must
        // differ.
        assertArrayEquals(Helpers.hmacSha1("x".getBytes(), 1), Helpers.hmacSha1("x".getBytes(), 257));
        assertFalse(java.util.Arrays.equals(Helpers.hmacSha1("x".getBytes(), 1), Helpers.hmacSha1("x".getBytes(), 2)));
        // 1,700,000,000 epoch seconds scaled to milliseconds; the text form carries whole seconds
        // and a Z suffix for UTC.
        Date d = new Date(1000L * 1_700_000_000L);
        assertEquals("2023-11-14T22:13:20Z", Helpers.javaDate2dateTime(d));
        assertEquals(d, Helpers.dateTime2javaDate("2023-11-14T22:13:20Z"));
        // The same instant written two clock hours later with a +02:00 offset must parse to the
        // identical Date.
        assertEquals(d, Helpers.dateTime2javaDate("2023-11-15T00:13:20+02:00"));
        try {
            // A date with no time part must be rejected with ParseException rather than read as
            // midnight.
            Helpers.dateTime2javaDate("2023-11-14");
            fail("no time");
        } catch (java.text.ParseException expected) { }
    }
}
