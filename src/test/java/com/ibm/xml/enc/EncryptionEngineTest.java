/*
 * Checks the engines that AlgorithmFactoryExtn returns for XML Encryption algorithm URIs, each
 * built from the namespace plus an algorithm name. Block ciphers are run both ways through update
 * in 7-byte pieces and doFinal, and their cipher values are compared against the JDK's AES/CBC
 * with the IV carried in front. Key-wrap engines go through WRAP_MODE and then UNWRAP_MODE on one
 * engine, and are checked against fixed AES key-wrap vectors and, for RSA-OAEP, against the JDK's
 * OAEP decrypt. The last test expects init, unwrap and the mode calls to refuse bad key lengths
 * and modes. One RSA pair is made before any test and shared by all of them.
 */
package com.ibm.xml.enc;

import static org.junit.Assert.*;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.enc.type.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The engines of AlgorithmFactoryExtn: encryption, key wrap, and the errors they check for.
 */
public class EncryptionEngineTest {

    /**
     * Namespace prefix; engine() and the OAEP XML append algorithm names to it.
     */
    static final String XMLENC = "http://www.w3.org/2001/04/xmlenc#";
    static final AlgorithmFactoryExtn af = new AlgorithmFactoryExtn();
    static KeyPair rsa;

    /**
     * A 2048-bit RSA pair made once for the class, used for rsa-1_5 and RSA-OAEP wrapping.
     */
    @BeforeClass public static void keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        rsa = kpg.generateKeyPair();
    }

    static EncryptionEngine engine(String name) throws Exception {
        return af.getEncryptionEngine(new EncryptionMethod(XMLENC + name));
    }

    /**
     * The Random is seeded with the length, so every call with the same length gives the same
     * bytes: key("AES", 16) twice yields equal keys, which lets a test rebuild a key by calling
     * again.
     */
    static Key key(String algorithm, int length) {
        byte[] b = new byte[length];
        new Random(length).nextBytes(b);
        return new SecretKeySpec(b, algorithm);
    }

    /**
     * Two hex digits per byte, parsed in base 16; a 32-digit string gives 16 bytes, and an odd
     * last digit is dropped.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Runs the data through the engine in pieces of 7 bytes. */
    static byte[] inPieces(EncryptionEngine e, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Pieces of 7 line up with neither the 8-byte nor the 16-byte block, so the engine must
        // carry partial blocks between update calls; the 43-byte text goes in as six pieces of 7
        // and one of 1.
        for (int i = 0; i < data.length; i += 7) {
            // A null from update is skipped; only bytes actually returned are collected.
            byte[] part = e.update(Arrays.copyOfRange(data, i, Math.min(data.length, i + 7)));
            if (part != null) out.write(part);
        }
        // doFinal with no argument ends the run and supplies what is left, padding included on
        // encryption.
        out.write(e.doFinal());
        return out.toByteArray();
    }

    /**
     * Builds an rsa-oaep-mgf1p EncryptionMethod with a SHA-1 DigestMethod from parsed XML; a null
     * params leaves out the OAEPparams element, otherwise its text goes in as given.
     */
    static EncryptionMethod oaep(String params) throws Exception {
        String xml = "<EncryptionMethod xmlns=\"" + XMLENC + "\" Algorithm=\"" + XMLENC + "rsa-oaep-mgf1p\">"
            + "<DigestMethod xmlns=\"http://www.w3.org/2000/09/xmldsig#\" Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/>"
            + (params == null ? "" : "<OAEPparams>" + params + "</OAEPparams>") + "</EncryptionMethod>";
        return new EncryptionMethod(DOMUtil.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    @Test public void blockCiphersEncryptAndDecryptInPieces() throws Exception {
        String[] names = { "tripledes-cbc", "aes128-cbc", "aes192-cbc", "aes256-cbc" };
        Key[] keys = { key("DESede", 24), key("AES", 16), key("AES", 24), key("AES", 32) };
        int[] blocks = { 8, 16, 16, 16 };
        byte[] text = "The quick brown fox jumps over the lazy dog".getBytes("UTF-8");
        for (int i = 0; i < names.length; i++) {
            EncryptionEngine e = engine(names[i]);
            e.init(EncryptionEngine.ENCRYPT_MODE, keys[i], null);
            byte[] cipher = inPieces(e, text);
            // IV, then the text padded to whole blocks
            assertEquals(names[i], blocks[i] + (text.length / blocks[i] + 1) * blocks[i], cipher.length);
            // A new engine for decryption; with null as the third argument the IV comes from the
            // front of the cipher value, as the next test shows.
            e = engine(names[i]);
            e.init(EncryptionEngine.DECRYPT_MODE, keys[i], null);
            assertArrayEquals(names[i], text, inPieces(e, cipher));
        }
    }

    @Test public void cipherValuesInteroperateWithTheJdk() throws Exception {
        Key k = key("AES", 16);
        byte[] iv = new byte[16];
        new Random(3).nextBytes(iv);
        byte[] text = "interoperable".getBytes("UTF-8");
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
        byte[] jdkCipher = jdk.doFinal(text);
        // The cipher value layout the engine reads: the 16-byte IV followed by the JDK's
        // ciphertext.
        byte[] cipherValue = new byte[16 + jdkCipher.length];
        System.arraycopy(iv, 0, cipherValue, 0, 16);
        System.arraycopy(jdkCipher, 0, cipherValue, 16, jdkCipher.length);
        EncryptionEngine e = engine("aes128-cbc");
        e.init(EncryptionEngine.DECRYPT_MODE, k, null);
        assertArrayEquals(text, e.doFinal(cipherValue));

        // The same engine is initialised again, now for encryption, after its doFinal.
        e.init(EncryptionEngine.ENCRYPT_MODE, k, null);
        byte[] ours = e.doFinal(text);
        // NoPadding leaves the engine's padding in place and its last byte gives the pad length:
        // the 13-byte text pads to 16 and ends in 3. Stripping by that byte alone accepts any
        // content in the other pad bytes.
        jdk = Cipher.getInstance("AES/CBC/NoPadding");
        jdk.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(Arrays.copyOf(ours, 16)));
        byte[] padded = jdk.doFinal(ours, 16, ours.length - 16);
        assertArrayEquals(text, Arrays.copyOf(padded, padded.length - padded[padded.length - 1]));
    }

    @Test public void keyWrapsUnwrapToTheDataAlgorithmsKey() throws Exception {
        Object[][] cases = {
            { "kw-tripledes", key("DESede", 24), "tripledes-cbc", key("DESede", 24) },
            { "kw-aes128", key("AES", 16), "aes128-cbc", key("AES", 16) },
            { "kw-aes192", key("AES", 24), "aes192-cbc", key("AES", 24) },
            { "kw-aes256", key("AES", 32), "aes256-cbc", key("AES", 32) },
            { "rsa-1_5", rsa, "aes128-cbc", key("AES", 16) },
        };
        for (Object[] c : cases) {
            EncryptionEngine e = engine((String) c[0]);
            // A KeyPair wraps with its public key and unwraps with its private key; a secret key
            // is used both ways.
            Key kek = c[1] instanceof KeyPair ? ((KeyPair) c[1]).getPublic() : (Key) c[1];
            Key unkek = c[1] instanceof KeyPair ? ((KeyPair) c[1]).getPrivate() : (Key) c[1];
            e.init(EncryptionEngine.WRAP_MODE, kek, null);
            // In the symmetric cases the wrapped key has the KEK's length, so key() makes both the
            // same bytes.
            byte[] wrapped = e.wrap((Key) c[3]);
            e.init(EncryptionEngine.UNWRAP_MODE, unkek, null);
            // unwrap is told the data algorithm, and the assertions expect the returned key to
            // carry its key type, DESede or AES, as well as the original bytes.
            Key unwrapped = e.unwrap(wrapped, new EncryptionMethod(XMLENC + c[2]), null);
            assertArrayEquals((String) c[0], ((Key) c[3]).getEncoded(), unwrapped.getEncoded());
            assertEquals(((Key) c[3]).getAlgorithm(), unwrapped.getAlgorithm());
        }
    }

    /**
     * Fixed AES key-wrap vectors: the output is 8 bytes longer than the wrapped key, 24 for the
     * 16-byte key and 40 for the 32-byte one, and the 256-bit case is also unwrapped back.
     */
    @Test public void aesKeyWrapGivesTheRfc3394Vectors() throws Exception {
        EncryptionEngine e = engine("kw-aes128");
        e.init(EncryptionEngine.WRAP_MODE, new SecretKeySpec(hex("00CF3BA3E3CC6CC2887CA4115725F521"), "AES"), null);
        assertArrayEquals(hex("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5"),
                          e.wrap(new SecretKeySpec(hex("00112233445566778899AABBCCDDEEFF"), "AES")));
        e = engine("kw-aes256");
        Key kek = new SecretKeySpec(hex("00067880F5E256C7C47EEF1BB4E86325E82DCEBCDFAD870F21490F3DAED05397"), "AES");
        byte[] wrapped = hex("28C9F404C4B810F4CBCCB35CFB87F8263F5786E2D80ED326CBC7F0E71A99F43BFB988B9B7A02DD21");
        byte[] data = hex("00112233445566778899AABBCCDDEEFF00CF3BA3E3CC6CC2887CA4115725F521");
        e.init(EncryptionEngine.WRAP_MODE, kek, null);
        assertArrayEquals(wrapped, e.wrap(new SecretKeySpec(data, "AES")));
        e.init(EncryptionEngine.UNWRAP_MODE, kek, null);
        assertArrayEquals(data, e.unwrap(wrapped, new EncryptionMethod(XMLENC + "aes256-cbc"), null).getEncoded());
    }

    @Test public void rsaOaepWrapsWithAndWithoutParamsAsTheJdk() throws Exception {
        Key cek = key("AES", 16);
        // Once without OAEPparams and once with them; the JDK decrypt is given a label that must
        // match what the engine used, the empty label when the element is absent, or it fails.
        for (String params : new String[] { null, "AAECAw==" }) {
            EncryptionEngine e = af.getEncryptionEngine(oaep(params));
            e.init(EncryptionEngine.WRAP_MODE, rsa.getPublic(), null);
            byte[] wrapped = e.wrap(cek);
            e.init(EncryptionEngine.UNWRAP_MODE, rsa.getPrivate(), null);
            assertArrayEquals(cek.getEncoded(), e.unwrap(wrapped, new EncryptionMethod(XMLENC + "aes128-cbc"), null).getEncoded());
            // SHA-1 for both the OAEP digest and MGF1, matching the DigestMethod that oaep()
            // writes.
            Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            byte[] label = params == null ? new byte[0] : new byte[] { 0, 1, 2, 3 };
            jdk.init(Cipher.DECRYPT_MODE, rsa.getPrivate(),
                     new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label)));
            assertArrayEquals(cek.getEncoded(), jdk.doFinal(wrapped));
        }
        // An EncryptionMethod with no DigestMethod child makes init for wrapping throw a
        // NullPointerException with this message.
        try {
            af.getEncryptionEngine(new EncryptionMethod(XMLENC + "rsa-oaep-mgf1p")).init(EncryptionEngine.WRAP_MODE, rsa.getPublic(), null);
            fail("no DigestMethod");
        } catch (NullPointerException expected) {
            assertEquals("DigestMethod not specified", expected.getMessage());
        }
    }

    @Test public void wrongKeyLengthsAndModesAreRefused() throws Exception {
        try {
            // An aes256-cbc engine refuses a 16-byte key already at init.
            engine("aes256-cbc").init(EncryptionEngine.ENCRYPT_MODE, key("AES", 16), null);
            fail("short AES key");
        } catch (InvalidKeyException expected) { }
        EncryptionEngine kw = engine("kw-aes128");
        kw.init(EncryptionEngine.WRAP_MODE, key("AES", 16), null);
        // Wrapping a 24-byte key under kw-aes128 succeeds; only unwrapping it as an aes128-cbc key
        // is refused, because of its length.
        byte[] wrapped = kw.wrap(key("AES", 24));
        // This fresh key("AES", 16) has the same bytes as the wrapping key, since key() seeds by
        // length.
        kw.init(EncryptionEngine.UNWRAP_MODE, key("AES", 16), null);
        try {
            kw.unwrap(wrapped, new EncryptionMethod(XMLENC + "aes128-cbc"), null);
            fail("a 24-byte key is no aes128 key");
        } catch (InvalidKeyException expected) { }
        // Each pair names an engine and a mode it lacks: init in that mode throws
        // IllegalArgumentException, and the mode's own call, wrap or update, then throws
        // UnsupportedOperationException.
        String[][] refused = { { "aes128-cbc", "wrap" }, { "kw-aes128", "encrypt" } };
        for (String[] r : refused) {
            EncryptionEngine e = engine(r[0]);
            try {
                e.init(r[1].equals("wrap") ? EncryptionEngine.WRAP_MODE : EncryptionEngine.ENCRYPT_MODE, key("AES", 16), null);
                fail(r[0] + " offers no " + r[1] + " mode");
            } catch (IllegalArgumentException expected) { }
            try {
                if (r[1].equals("wrap")) e.wrap(key("AES", 16)); else e.update(new byte[16]);
                fail(r[0] + " cannot " + r[1]);
            } catch (UnsupportedOperationException expected) { }
        }
    }
}
