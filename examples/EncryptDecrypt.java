/*
 * Encrypts a short XML text with a fresh 128-bit AES key, wraps that key with the public half of a
 * 2048-bit RSA pair, unwraps it with the private half and decrypts with the recovered key. Each
 * engine comes from the factory by its algorithm identifier, and init puts it in a mode before it
 * is used.
 */
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.EncryptionEngine;
import com.ibm.xml.enc.type.EncryptionMethod;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyGenerator;

/**
 * Encrypts a text with AES-128-CBC, wraps the AES key with RSA-1.5, unwraps it and decrypts.
 */
public class EncryptDecrypt {
    public static void main(String[] args) throws Exception {
        AlgorithmFactoryExtn af = new AlgorithmFactoryExtn();
        EncryptionMethod aes = new EncryptionMethod("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128);
        Key cek = kg.generateKey();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();

        EncryptionEngine enc = af.getEncryptionEngine(aes);
        enc.init(EncryptionEngine.ENCRYPT_MODE, cek, null);
        byte[] cipherValue = enc.doFinal("<Secret>42</Secret>".getBytes("UTF-8"));
        System.out.println("cipher value: " + java.util.Base64.getEncoder().encodeToString(cipherValue));

        EncryptionEngine kt = af.getEncryptionEngine(new EncryptionMethod("http://www.w3.org/2001/04/xmlenc#rsa-1_5"));
        kt.init(EncryptionEngine.WRAP_MODE, kp.getPublic(), null);
        byte[] encryptedKey = kt.wrap(cek);
        // The same engine is reused; init switches it from wrapping to unwrapping with the private
        // key.
        kt.init(EncryptionEngine.UNWRAP_MODE, kp.getPrivate(), null);
        Key cek2 = kt.unwrap(encryptedKey, aes, null);

        // Decrypts with cek2, the unwrapped key, not cek, so the printed text shows that the key
        // came through wrapping and unwrapping.
        EncryptionEngine dec = af.getEncryptionEngine(aes);
        dec.init(EncryptionEngine.DECRYPT_MODE, cek2, null);
        System.out.println("decrypted: " + new String(dec.doFinal(cipherValue), "UTF-8"));
    }
}
