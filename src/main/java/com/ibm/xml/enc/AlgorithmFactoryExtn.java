package com.ibm.xml.enc;

import com.ibm.xml.dsig.AlgorithmFactory;
import com.ibm.xml.enc.type.EncryptionMethod;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

/**
 * An <code>AlgorithmFactoryExtn</code> adds the engines of XML Encryption to the algorithm factory of XML Signature.
 * 
 */
public class AlgorithmFactoryExtn extends AlgorithmFactory {

	/**
	 * Every algorithm URI below is this namespace plus a fixed suffix.
	 */
	private static final String XMLENC = "http://www.w3.org/2001/04/xmlenc#";

	/**
	 * Returns the encryption engine for the given encryption method.
	 * 
	 * @param encMeth The encryption method
	 * @return The encryption engine
	 */
	public EncryptionEngine getEncryptionEngine(EncryptionMethod encMeth) throws NoSuchAlgorithmException,
			NoSuchPaddingException, NoSuchProviderException {
		String uri = encMeth.getAlgorithm();
		// Matching is exact and case-sensitive; any other URI ends in NoSuchAlgorithmException.
		if (uri.equals(XMLENC + "tripledes-cbc")) return new EncryptionEngine.TripleDESCBC(encMeth, provider);
		if (uri.equals(XMLENC + "aes128-cbc")) return new EncryptionEngine.AES128CBC(encMeth, provider);
		if (uri.equals(XMLENC + "aes192-cbc")) return new EncryptionEngine.AES192CBC(encMeth, provider);
		if (uri.equals(XMLENC + "aes256-cbc")) return new EncryptionEngine.AES256CBC(encMeth, provider);
		// The key wrap and RSA engines are given this factory as well; the CBC engines get only
		// the provider.
		if (uri.equals(XMLENC + "kw-tripledes")) return new EncryptionEngine.KWTripleDES(encMeth, provider, this);
		if (uri.equals(XMLENC + "kw-aes128")) return new EncryptionEngine.KWAES128(encMeth, provider, this);
		if (uri.equals(XMLENC + "kw-aes192")) return new EncryptionEngine.KWAES192(encMeth, provider, this);
		if (uri.equals(XMLENC + "kw-aes256")) return new EncryptionEngine.KWAES256(encMeth, provider, this);
		if (uri.equals(XMLENC + "rsa-1_5")) return new EncryptionEngine.RSA15(encMeth, provider, this);
		if (uri.equals(XMLENC + "rsa-oaep-mgf1p")) return new EncryptionEngine.RSAOAEP(encMeth, provider, this);
		throw new NoSuchAlgorithmException("No encryption algorithm: " + uri);
	}

	/**
	 * Returns the key generation engine for the keys of the given encryption method.
	 * 
	 * @param encMeth The encryption method the keys serve
	 * @return The key generation engine
	 */
	public KeyGenerationEngine getKeyGenerationEngine(EncryptionMethod encMeth) throws NoSuchAlgorithmException {
		// Key lengths in bytes are 24 for triple DES and 16, 24, 32 for AES-128, 192, 256. A wrap
		// method shares the length of its cipher.
		String uri = encMeth.getAlgorithm();
		if (uri.equals(XMLENC + "tripledes-cbc") || uri.equals(XMLENC + "kw-tripledes"))
			return new KeyGenerationEngine("DESede", 24);
		if (uri.equals(XMLENC + "aes128-cbc") || uri.equals(XMLENC + "kw-aes128"))
			return new KeyGenerationEngine("AES", 16);
		if (uri.equals(XMLENC + "aes192-cbc") || uri.equals(XMLENC + "kw-aes192"))
			return new KeyGenerationEngine("AES", 24);
		if (uri.equals(XMLENC + "aes256-cbc") || uri.equals(XMLENC + "kw-aes256"))
			return new KeyGenerationEngine("AES", 32);
		// RSA methods get no key generation here.
		throw new NoSuchAlgorithmException("No key generation for: " + uri);
	}

}
