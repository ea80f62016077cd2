package com.ibm.xml.enc;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * A <code>KeyGenerationEngine</code> makes the key of a data encryption algorithm from its key material.
 * 
 */
public class KeyGenerationEngine {

	private String fAlgorithm;
	private int fKeyLength;

	/**
	 * Package-private, so instances come from AlgorithmFactoryExtn.
	 */
	KeyGenerationEngine(String algorithm, int keyLength) {
		fAlgorithm = algorithm;
		fKeyLength = keyLength;
	}

	/**
	 * Returns the key length of the algorithm in bytes.
	 * 
	 * @param type The type of the key (not used)
	 * @return The key length
	 */
	public int getKeyLength(String type) {
		return fKeyLength;
	}

	/**
	 * Makes a key from the given key material.
	 * 
	 * @param material The key material
	 * @param type The type of the key (not used)
	 * @return The key.
	 */
	public Key generateKey(byte[] material, String type) throws InvalidKeyException {
		// Material must be exactly the key length: AES-192 takes 24 bytes and refuses 16 or 32.
		if (material.length != fKeyLength) {
			throw new InvalidKeyException("Wrong key length: " + material.length);
		}
		return new SecretKeySpec(material, fAlgorithm);
	}

}
