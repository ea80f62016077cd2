package com.ibm.xml.enc;

import com.ibm.xml.enc.type.DigestMethod;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.OAEPParams;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * An <code>EncryptionEngine</code> instance provides the functionality of a cipher for XML Encryption.
 * 
 */
public abstract class EncryptionEngine {

	// Constants ...

	public static final int ENCRYPT_MODE = 1;
	/**
	 * These four values equal Cipher.ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE and UNWRAP_MODE. The
	 * CBC engines pass their stored mode straight to Cipher.init, and the key wrap engines pass
	 * ENCRYPT_MODE and DECRYPT_MODE to it. Renumbering them would break those calls.
	 */
	public static final int DECRYPT_MODE = 2;
	public static final int WRAP_MODE = 3;
	public static final int UNWRAP_MODE = 4;

	// Details ...

	/**
	 * Returns the encryption method of this encryption engine.
	 * 
	 * @return The encryption method
	 */
	public abstract EncryptionMethod getEncryptionMethod();

	/**
	 * Returns the provider of this encryption engine.
	 * 
	 * @return The provider
	 */
	public abstract Provider getProvider();

	/**
	 * Returns the parameters used with this encryption engine.
	 * 
	 * @return The parameters
	 */
	public abstract AlgorithmParameters getParameters();

	// Initialization ...

	/**
	 * Initializes this encryption engine.
	 * 
	 * @param opMode The operation mode of this encryption engine
	 * @param key The key for this encryption engine
	 * @param params The parameters for this encryption engine
	 */
	public abstract void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
			InvalidKeyException;

	// Actions ...

	/**
	 * Continues a multiple-part operation of encryption or decryption.
	 * 
	 * @param data Some data. The data is processed, returning the result.
	 * @return A byte array containing the result.
	 */
	public abstract byte[] update(byte[] data);

	/**
	 * Finishes a multiple-part operation of encryption or decryption.
	 * 
	 * @return A byte array containing any final result.
	 */
	public abstract byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException;

	/**
	 * Finishes a multiple-part operation of encryption or decryption.
	 * 
	 * @param data Some optional data. The data is processed, returning the result.
	 * @return A byte array containing any final result.
	 */
	public abstract byte[] doFinal(byte[] data) throws BadPaddingException, IllegalBlockSizeException;

	/**
	 * Wraps a key.
	 * 
	 * @param key The key to be wrapped
	 * @return A byte array containing the resulting wrapped key.
	 */
	public abstract byte[] wrap(Key key) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException;

	/**
	 * Unwraps a key.
	 * 
	 * @param wrappedKey The wrapped key as a byte array
	 * @param encMeth The encryption method of the wrapped key
	 * @param type The type of the wrapped key
	 * @return The unwrapped key.
	 */
	public abstract Key unwrap(byte[] wrappedKey, EncryptionMethod encMeth, String type) throws BadPaddingException,
			IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			StructureException;

	// TripleDES in CBC mode ...

	/**
	 * A <code>TripleDESCBC</code> implements Triple DES in CBC mode by using the TRANS transformation.
	 * Cipher instance, IV, and work buffers are maintained.
	 */
	static class TripleDESCBC extends EncryptionEngine {

		// Constants ...

		private static final String TRANS = "DESede/CBC/NoPadding";

		/**
		 * This is the DES-EDE block length in bytes. It sizes the IV, the held-back buffer and the
		 * pad count range of 1 to 8.
		 */
		private static final int BLOCK_SIZE = 8;

		// Members ...

		private EncryptionMethod fEncryptionMethod;
		private int fOpMode;
		private Key fKey;
		private Cipher fCipher;
		/**
		 * fFirstOutput stays true until the IV has gone out in front of some output, and it is set
		 * again after each finished encryption.
		 */
		private boolean fFirstOutput;
		/**
		 * fLength counts the plaintext bytes taken since init or the last doFinal, and addPads
		 * sizes the pads from it.
		 */
		private int fLength;
		/**
		 * During decryption fIv collects the IV at the head of the ciphertext. fIvIndex is its
		 * next free slot, or -1 when no IV is being collected.
		 */
		private byte[] fIv;
		private int fIvIndex;
		/**
		 * fInitialized is true once the IV has been read and the cipher initialized for
		 * decryption.
		 */
		private boolean fInitialized;
		/**
		 * fBuffer holds back the last decrypted block until doFinal. fBufferIndex counts the held
		 * bytes and is -1 outside decryption.
		 */
		private byte[] fBuffer;
		private int fBufferIndex;

		// Preps ...

		/**
		 * Creates a Triple DES in CBC mode cipher with the provider specified.
		 * 
		 * @param encMeth The encryption method for this cipher
		 * @param provider The provider to provide actual implementation
		 */
		TripleDESCBC(EncryptionMethod encMeth, String provider) throws NoSuchAlgorithmException, NoSuchPaddingException,
				NoSuchProviderException {

			// Keep the encryption method ...

			fEncryptionMethod = encMeth;

			// Get the cipher instance ...

			if (provider != null) {
				// With NoPadding, this class adds and strips the pads itself, so doFinal must hand
				// the cipher whole blocks.
				fCipher = Cipher.getInstance(TRANS, provider);
			} else {
				fCipher = Cipher.getInstance(TRANS);
			}

			// Clear the work fields ...

			fIvIndex = -1;
			// -1 marks both indexes unused until init in DECRYPT_MODE sets them to 0.
			fBufferIndex = -1;

		}

		/**
		 * Adds the maintained IV and the actual output.
		 * 
		 * @param output The program output if any
		 * @return The output to be returned
		 */
		private byte[] addIv(byte[] output) {

			// Clear the output to be returned ...

			byte[] output2 = null;

			// If there is actual output ...

			if (output != null && output.length > 0) {

				// Get the IV ...

				byte[] iv = fCipher.getIV();

				// Merge IV and the actual output ...

				output2 = new byte[iv.length + output.length];

				// Only the first piece of ciphertext carries the IV. Example: 20 plaintext bytes
				// give 16 bytes from the cipher and 24 returned. For 5 bytes the cipher returns
				// nothing and the IV alone is returned.
				System.arraycopy(iv, 0, output2, 0, iv.length);
				System.arraycopy(output, 0, output2, iv.length, output.length);

				// Otherwise ...

			} else {

				// Keep just the IV ...

				output2 = fCipher.getIV();

			}

			// Return the output ...

			return output2;

		}

		/**
		 * Removes the IV found in the input.
		 * 
		 * @param input The input data to be removed from
		 * @return The input data to be returned if any
		 */
		private byte[] removeIv(byte[] input) {

			// Clear the input data to be returned ...

			byte[] input2 = null;

			// Compute the yet space to be filled for IV in cache ...

			int i = BLOCK_SIZE - fIvIndex;

			// If the data to be read is still not enough for IV ...

			if (i > input.length) {

				// Get the data as a part of IV ...

				System.arraycopy(input, 0, fIv, fIvIndex, input.length);

				// Advance the index in IV cache ...

				fIvIndex += input.length;

				// Return nothing ...

				input2 = new byte[0];

				// Otherwise ...

			} else {

				// Get the data enough for IV ...

				System.arraycopy(input, 0, fIv, fIvIndex, i);

				// Initialize the cipher for the first time with the key and the IV ...

				if (fKey == null) {
					// init in DECRYPT_MODE does not check the key, so a missing key only shows
					// once a whole IV has arrived.
					throw new NullPointerException("Key not specified");
				}
				// update declares no checked exceptions, so init failures leave as
				// RuntimeException.
				try {
					// The cipher can only be initialized here, because decryption needs the IV
					// carried in the first BLOCK_SIZE bytes of the ciphertext itself.
					fCipher.init(fOpMode, fKey, new IvParameterSpec(fIv));
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				} catch (InvalidKeyException e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				}

				// Reset the index in IV cache ...

				fIvIndex = -1;

				// Signalize the decipher has started ...

				fInitialized = true;

				// Split the remaining data as the data to be read ...

				input2 = new byte[input.length - i];

				// Example: with 3 IV bytes cached and 10 new bytes, i is 5. Five bytes finish the
				// IV and the other 5 go on as ciphertext. An input that ends exactly at the IV, or
				// one too short to finish it, yields an empty array, never null.
				System.arraycopy(input, i, input2, 0, input2.length);

			}

			// Return the input data to be processed further ...

			return input2;

		}

		/**
		 * Adds the predetermined pads for the input.
		 * 
		 * @param input The actual input to be added
		 * @return The input data to be returned
		 */
		private byte[] addPads(byte[] input) {

			// Compute the number of the pads to be added ...

			int i = BLOCK_SIZE - fLength % BLOCK_SIZE;

			// Compute the return size for the pads and the actual input ...

			int j = 0;

			// The pad count comes from fLength, the length of the whole message, not from this
			// input alone. doFinal must add its input to fLength before calling. Example: 13 bytes
			// in total give 13 % 8 = 5 and 3 pads of value 3. A 16-byte total gives a full block
			// of eight 8s, so there is always at least one pad. Either way the cipher, which has
			// no padding, sees a whole number of blocks.
			if (input != null) {
				j += input.length;
			}
			j += i;

			// Prepare for the return ...

			byte[] input2 = new byte[j];

			// If there is an actual input ...

			if (input != null) {

				// Set the input ...

				System.arraycopy(input, 0, input2, 0, input.length);

			}

			// Set the pads ...

			for (int k = j - i; k < j; k++) {
				// Every pad byte holds the pad count, and removePads reads the count from the last
				// byte.
				input2[k] = (byte) i;
			}

			// Return the result ...

			return input2;

		}

		/**
		 * Buffers the data read and returns the data before the stand-by bytes.
		 * 
		 * @param output The actual output to be buffered
		 * @return The output before the stand-by bytes
		 */
		private byte[] bufferData(byte[] output) {

			// Clear the output data to be returned ...

			byte[] output2 = null;

			// If there was actual output ...

			if (output != null && output.length > 0) {

				// If all the output data fits in the buffer ...

				if (BLOCK_SIZE - fBufferIndex >= output.length) {

					// Set the data in the buffer ...

					System.arraycopy(output, 0, fBuffer, fBufferIndex, output.length);

					// Advance the index of the buffer ...

					fBufferIndex += output.length;

					// Otherwise ...

				} else {

					// Compute the tentative output data ...

					byte[] bytes = new byte[fBufferIndex + output.length];

					// The last BLOCK_SIZE decrypted bytes are always held back, because the final
					// block may hold pads that only doFinal can strip. While held and new bytes
					// together fit in the buffer (fBufferIndex + length <= 8), nothing is released
					// and null is returned to update's caller.
					System.arraycopy(fBuffer, 0, bytes, 0, fBufferIndex);
					System.arraycopy(output, 0, bytes, fBufferIndex, output.length);

					// Split the actual output data to be returned and that for the stand-by buffer ...

					output2 = new byte[bytes.length - BLOCK_SIZE];

					// Example: 8 held bytes plus 16 new ones make 24. The first 16 are returned
					// and the last 8 stay held, so once it overflows the buffer stays full.
					System.arraycopy(bytes, 0, output2, 0, output2.length);

					// Replace the output buffer with stand-by bytes ...

					System.arraycopy(bytes, output2.length, fBuffer, 0, BLOCK_SIZE);

					// Reset the index of the buffer ...

					fBufferIndex = BLOCK_SIZE;

				}

			}

			// Return the result ...

			return output2;

		}

		/**
		 * Removes the pads found in the data read from the buffer and input data.
		 * 
		 * @param output The actual output data if any
		 * @return The output data to be returned
		 */
		private byte[] removePads(byte[] output) throws BadPaddingException {

			// Compute the length of the actual output ...

			int i = 0;

			// Joins the held-back block with the final cipher output. The last byte of the joined
			// data is the pad count, so the pads can straddle the buffer and the final output.
			if (output != null) {
				i += output.length;
			}

			// Compute the tentative data ...

			byte[] bytes = new byte[fBufferIndex + i];

			System.arraycopy(fBuffer, 0, bytes, 0, fBufferIndex);

			if (output != null) {
				System.arraycopy(output, 0, bytes, fBufferIndex, output.length);
			}

			// Reset the index of the buffer ...  

			fBufferIndex = -1;

			// Make sure the data is of minimum size ...

			if (bytes.length == 0) {
				throw new BadPaddingException("No pads");
			}

			// Get the supposed number of the pads ...

			int j = bytes[bytes.length - 1] & 0x000000ff;

			// Make sure the number is between 1 and BLOCK_SIZE inclusively ...

			if (j <= 0 || j > BLOCK_SIZE) {
				// The & 0xff reads the last byte as unsigned, so 0x80 becomes 128 and fails this
				// range test instead of turning negative.
				throw new BadPaddingException("Wrong number: " + j);
			}

			// Make sure the length of the data is sufficient for the number of the pads ...

			if (j > bytes.length) {
				// Example: 5 bytes ending in the value 8 cannot hold eight pads.
				throw new BadPaddingException("Fewer pads");
			}

			// Clear the data to be returned ...

			byte[] output2 = null;

			// Retrieve the actual data if there is ahead ...

			if (j < bytes.length) {

				// Example: 16 bytes ending in 3 leave 13. When the data is nothing but pads, null
				// is returned, not an empty array.
				output2 = new byte[bytes.length - j];

				System.arraycopy(bytes, 0, output2, 0, output2.length);

			}

			// Return the result ... 

			return output2;

		}

		// Details ...

		public EncryptionMethod getEncryptionMethod() {
			return fEncryptionMethod;
		}

		public Provider getProvider() {
			return fCipher.getProvider();
		}

		public AlgorithmParameters getParameters() {
			return fCipher.getParameters();
		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Keep the operation mode and the key ...

			fOpMode = opMode;

			// The key is kept because decryption initializes the cipher later, in removeIv, once
			// the IV has been read.
			fKey = key;

			// Initialize the engine appropriately according to the operation mode ...

			switch (opMode) {
				case ENCRYPT_MODE:

					// Make sure the key is present ...

					if (key == null) {
						throw new NullPointerException("Key not specified");
					}

					// Initialize the cipher ...

					if (params == null) {
						// Without params the provider picks the IV, and addIv later sends it in
						// front of the ciphertext.
						fCipher.init(opMode, key);
					} else if (params instanceof AlgorithmParameterSpec) {
						fCipher.init(opMode, key, (AlgorithmParameterSpec) params);
					} else if (params instanceof AlgorithmParameters) {
						fCipher.init(opMode, key, (AlgorithmParameters) params);
					} else {
						throw new IllegalArgumentException("Instance of unknown class: " + params.getClass().getName());
					}

					// Signalize it's ready to add the IV ...

					fFirstOutput = true;

					// Reset the length of the payload ...

					fLength = 0;

					break;
				// Nothing is done to the cipher yet, because the IV arrives with the ciphertext.
				// params is ignored, and the key is not checked until removeIv.
				case DECRYPT_MODE:

					// Initialize the cache for IV ...

					fIv = new byte[BLOCK_SIZE];

					fIvIndex = 0;

					// Signalize the decipher hasn't started yet ...

					fInitialized = false;

					// Initialize the buffer ...

					fBuffer = new byte[BLOCK_SIZE];

					// Reset the index of the buffer ...

					fBufferIndex = 0;

					break;
				case WRAP_MODE:
				case UNWRAP_MODE:

					// We don't support wrapping/unwrapping of keys using Triple DES CBC ...

					throw new IllegalArgumentException("Unsupported operation mode: " + opMode);

				default:

					// Unknown operation mode ...

					throw new IllegalArgumentException("Unknown operation mode: " + opMode);

			}

		}

		// Actions ...

		public byte[] update(byte[] input) {

			// Clear the output to be returned ...

			byte[] output = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case ENCRYPT_MODE:

					// Make sure we have some data to process ...

					if (input == null) {
						throw new NullPointerException("Data not specified");
					}

					// Process the input data ...

					output = fCipher.update(input);

					// Add the IV appropriately ...

					if (fFirstOutput) {

						// The flag is cleared even when the cipher returned nothing, since addIv
						// then returns the IV alone.
						output = addIv(output);

						fFirstOutput = false;

					}

					// Increase the length of the payload ...

					fLength += input.length;

					break;
				// The two tests below are separate on purpose. removeIv may finish the IV within
				// this call and set fInitialized, so the rest of the same input is decrypted at
				// once. update returns null while the IV is incomplete or while all output is held
				// back.
				case DECRYPT_MODE:

					// Make sure we have some data to process ...

					if (input == null) {
						throw new NullPointerException("Data not specified");
					}

					// If we haven't started decryption yet ...

					if (!fInitialized) {

						// Remove the IV ...

						input = removeIv(input);

					}

					// If we have passed the decryption initialization ...

					if (fInitialized) {

						// Process the input data ...

						output = fCipher.update(input);

						// Buffer the output data ...

						output = bufferData(output);

					}

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the output ...

			return output;

		}

		public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {
			// This is the same as finishing with no further data.
			return doFinal(null);
		}

		public byte[] doFinal(byte[] input) throws BadPaddingException, IllegalBlockSizeException {

			// Clear the output to be returned ...

			byte[] output = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case ENCRYPT_MODE:

					// Increase the length of the payload ...

					if (input != null) {
						// This must come before addPads, which sizes the pads from fLength.
						fLength += input.length;
					}

					// Insert pads ...

					input = addPads(input);

					// Finish the encryption ...

					output = fCipher.doFinal(input);

					// Add the IV ...

					if (fFirstOutput) {

						// This runs only when no update produced output; otherwise the IV has
						// already gone out.
						output = addIv(output);

					}

					// Reset the engine ...

					fFirstOutput = true;
					// This readies the engine for another message, whose first output again gets
					// the IV in front.
					fLength = 0;

					break;
				// The IV must be complete by the time the cipher is used below. If neither update
				// nor this input supplied it, the cipher has not been initialized from this
				// ciphertext, and Cipher rejects the call.
				case DECRYPT_MODE:

					// If there is actual input data ...

					if (input != null) {

						// If we haven't started decryption yet ...

						if (!fInitialized) {

							// Remove the IV ...

							input = removeIv(input);

						}

						// Finish the decryption ...

						output = fCipher.doFinal(input);

						// Otherwise ...

					} else {

						// Finish the decryption with internal state of cipher ...

						output = fCipher.doFinal();

					}

					// Remove the pads if any ...

					output = removePads(output);

					// Reset the engine ...

					fIvIndex = 0;
					// These resets run only when removePads returns. After a BadPaddingException
					// the indexes are left at -1, so call init again before reusing the engine.
					fInitialized = false;
					fBufferIndex = 0;

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the output ...

			return output;

		}

		public byte[] wrap(Key key) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchProviderException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$TripleDESCBC.wrap(java.security.Key)");
		}

		public Key unwrap(byte[] wrappedKey, EncryptionMethod encMeth, String type) throws BadPaddingException,
				IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
				StructureException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$TripleDESCBC.unwrap" + "(byte[], com.ibm.xml.enc."
					+ "EncryptionMethod, java.lang.String)");
		}

	}

	// Triple DES Key Wrap ...

	/**
	 * A <code>KWTripleDES</code> implements the Triple DES Key Wrap algorithm by using the TRANS transformation. The
	 * transformation is identical to <code>TripleDESCBC</code>, with the exception of the IV used and the outcome
	 * template. As such, two ciphers are contained, and IV is hard-coded into the engine.
	 */
	static class KWTripleDES extends EncryptionEngine {

		// Constants ...

		private static final String TRANS = "DESede/CBC/NoPadding";
		/**
		 * This is the fixed IV of the outer encryption pass. Wrap and unwrap must use the same
		 * bytes.
		 */
		private static final byte[] IV = { 0x4A, (byte) 0xDD, (byte) 0xA2, 0x2C, 0x79, (byte) 0xE8, 0x21, 0x05 };

		// Members ...

		private EncryptionMethod fEncryptionMethod;
		/**
		 * Supplies the SHA-1 digest for the checksum and the key generation engine used on unwrap.
		 */
		private AlgorithmFactoryExtn fAlgorithmFactory;
		private int fOpMode;
		private Key fKey;
		/**
		 * fCipher0 does the inner CBC pass under an IV the provider picks, and fCipher1 does the
		 * outer pass under the fixed IV. Both use the same key.
		 */
		private Cipher fCipher0;
		private Cipher fCipher1;

		// Preps ...

		/**
		 * Creates a Triple DES Key Wrap algorithm object with the provider specified.
		 * 
		 * @param encMeth The encryption method for this algorithm
		 * @param provider The provider to provide actual implementation
		 */
		KWTripleDES(EncryptionMethod encMeth, String provider, AlgorithmFactoryExtn factory)
				throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {

			// Keep the given members ... 

			fEncryptionMethod = encMeth;
			fAlgorithmFactory = factory;

			// Get the cipher instances ...

			if (provider != null) {
				// Two instances are needed because the two passes use different IVs and are
				// initialized at different times.
				fCipher0 = Cipher.getInstance(TRANS, provider);
				fCipher1 = Cipher.getInstance(TRANS, provider);
			} else {
				fCipher0 = Cipher.getInstance(TRANS);
				fCipher1 = Cipher.getInstance(TRANS);
			}

		}

		/**
		 * Adds the checksum to the wrap key given.
		 * 
		 * @param wk The wrap key to be added
		 * @return The wrap key after modification
		 */
		private byte[] addChecksum(byte[] wk) throws NoSuchAlgorithmException, NoSuchProviderException {

			// Calculate the checksum ...

			MessageDigest md = fAlgorithmFactory.getDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1");

			// The checksum is the first 8 bytes of the SHA-1 of the key material, appended after
			// it. Example: 24 key bytes become 32.
			byte[] digest = md.digest(wk);

			// Copy the wrap key and the checksum ... 

			byte[] wkcks = new byte[wk.length + 8];

			System.arraycopy(wk, 0, wkcks, 0, wk.length);
			System.arraycopy(digest, 0, wkcks, wk.length, 8);

			// Return the result ...

			return wkcks;

		}

		/**
		 * Prepends the IV of the first cipher to the data given.
		 * 
		 * @param temp1 The encrypted wrap key and the checksum given
		 * @return The data with the IV in front
		 */
		private byte[] addIv(byte[] temp1) {

			// Get the IV ...

			byte[] iv = fCipher0.getIV();

			// Create a buffer for the result ...

			byte[] temp2 = new byte[temp1.length + 8];

			// Add the IV and the given data to the result ...

			System.arraycopy(iv, 0, temp2, 0, 8);
			// fCipher0 picks the inner IV itself at init, so the IV has to travel with the data
			// for unwrap to recover it. Example: 32 bytes become 40.
			System.arraycopy(temp1, 0, temp2, 8, temp1.length);

			// Return the result ...

			return temp2;

		}

		/**
		 * Returns input reversed.
		 * 
		 * @param temp2 The input to be reversed
		 * @return The output
		 */
		private byte[] reverse(byte[] temp2) {

			// Reverses the whole buffer, IV included. Applying it a second time on unwrap undoes
			// it.
			byte[] temp3 = new byte[temp2.length];

			for (int i = 0; i < temp2.length; i++) {

				temp3[temp3.length - i - 1] = temp2[i];

			}

			return temp3;

		}

		/**
		 * Determines whether the given length is reasonable.
		 * 
		 * @param length The length to be checked
		 * @param engine The key generation engine to be checked with
		 * @param type The key type to be checked with
		 * @return <code>true</code> if unreasonable; <code>false</code> otherwise
		 */
		private boolean isUnreasonable(int length, KeyGenerationEngine engine, String type) {

			// The expected wrapped length is the key length plus 8 for the checksum and 8 for the
			// inner IV; CBC without padding adds nothing more. Example: when getKeyLength returns
			// 24, exactly 40 bytes are accepted.
			return length != engine.getKeyLength(type) + 16;

		}

		/**
		 * Extracts the IV added and initializes the first cipher for decryption with it.
		 * 
		 * @param temp2 The wrap key and the IV given
		 * @return The resulting wrap key
		 */
		private byte[] removeIv(byte[] temp2) {

			// Extract the IV ...

			byte[] iv = new byte[8];
			// After the reversal is undone, the first 8 bytes are the inner IV and the rest is the
			// inner ciphertext.
			byte[] temp1 = new byte[temp2.length - 8];

			System.arraycopy(temp2, 0, iv, 0, 8);
			System.arraycopy(temp2, 8, temp1, 0, temp1.length);

			// Initialize the decipher ...

			try {
				// fCipher0 can only be set up for unwrapping here, because its IV is inside the
				// wrapped data. init in UNWRAP_MODE sets up only fCipher1.
				fCipher0.init(DECRYPT_MODE, fKey, new IvParameterSpec(iv));
			} catch (InvalidAlgorithmParameterException e) {
				// This helper declares no checked exceptions, so init failures leave as
				// RuntimeException.
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}

			// Return the result ...

			return temp1;

		}

		/**
		 * Removes the checksum attached.
		 * 
		 * @param wkcks The wrap key and checksum given
		 * @return The resulting wrap key
		 */
		private byte[] removeChecksum(byte[] wkcks) throws InvalidKeyException, NoSuchAlgorithmException,
				NoSuchProviderException {

			// Extract the wrap key and the bundled checksum ...

			byte[] wk = new byte[wkcks.length - 8];
			// The last 8 bytes are the checksum. They must equal the first 8 bytes of the SHA-1 of
			// the rest.
			byte[] checksum = new byte[8];

			System.arraycopy(wkcks, 0, wk, 0, wk.length);
			System.arraycopy(wkcks, wk.length, checksum, 0, 8);

			// Calculate the checksum for the extracted wrap key ...

			MessageDigest md = fAlgorithmFactory.getDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1");

			byte[] digest = md.digest(wk);

			// Compare the bundled checksum with that just calculated ...

			for (int i = 0; i < 8; i++) {

				if (checksum[i] != digest[i]) {
					// A wrong key and corrupted data both end here as an InvalidKeyException, not
					// a BadPaddingException.
					throw new InvalidKeyException("Wrong checksum");
				}

			}

			// Return the result ...

			return wk;

		}

		// Details ...

		public EncryptionMethod getEncryptionMethod() {
			return fEncryptionMethod;
		}

		public Provider getProvider() {
			return fCipher0.getProvider();
		}

		public AlgorithmParameters getParameters() {
			return fCipher0.getParameters();
		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Keep the operation mode and the key ...

			fOpMode = opMode;

			// The key is kept for removeIv, which initializes fCipher0 during unwrap.
			fKey = key;

			// Initialize the underlying ciphers and the engine appropriately according to the operation mode ...

			switch (opMode) {
				case ENCRYPT_MODE:
				case DECRYPT_MODE:

					// We don't support encryption/decryption using Triple DES Key Wrap ...

					throw new IllegalArgumentException("Unsupported operation mode: " + opMode);

				case WRAP_MODE:

					// Make sure the key is present ...

					if (key == null) {
						throw new NullPointerException("Key not specified");
					}

					// Initialize the encryption ciphers ...

					fCipher0.init(ENCRYPT_MODE, key);
					// fCipher0 gets no params, so the provider picks its IV, which addIv later
					// sends along. fCipher1 always uses the fixed IV.
					fCipher1.init(ENCRYPT_MODE, key, new IvParameterSpec(IV));

					break;
				// Only fCipher1 is set up here. fCipher0 waits for the inner IV found inside the
				// wrapped data.
				case UNWRAP_MODE:

					// Make sure the key is present ...

					if (key == null) {
						throw new NullPointerException("Key not specified");
					}

					// Initialize the decryption cipher ...

					fCipher1.init(DECRYPT_MODE, key, new IvParameterSpec(IV));

					break;
				default:

					// Unknown operation mode ...

					throw new IllegalArgumentException("Unknown operation mode: " + opMode);

			}

		}

		// Actions ...

		public byte[] update(byte[] input) {

			// We don't support encryption/decryption using Triple DES Key Wrap ...

			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWTripleDES.update(byte[])");

		}

		public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {

			// We don't support encryption/decryption using Triple DES Key Wrap ...

			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWTripleDES.doFinal()");

		}

		public byte[] doFinal(byte[] input) throws BadPaddingException, IllegalBlockSizeException {

			// We don't support encryption/decryption using Triple DES Key Wrap ...

			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWTripleDES.doFinal(byte[])");

		}

		public byte[] wrap(Key key) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchProviderException {

			// Clear the result ...

			byte[] wrappedKey = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				// Wrap order: add the checksum, encrypt under a random IV with fCipher0, put that
				// IV in front, reverse the bytes, then encrypt under the fixed IV with fCipher1.
				// unwrap undoes these steps in reverse order. Example: 24 key bytes become 32,
				// then 40 with the IV, and stay 40 through the rest.
				case WRAP_MODE:

					// Make sure we have some data to process ...

					if (key == null) {
						throw new NullPointerException("Data not specified");
					}

					// Get the wrap key material ...

					byte[] bytes = key.getEncoded();

					// The material must not be empty. Because the ciphers have no padding, it must
					// also be a multiple of 8 bytes, or fCipher0.doFinal throws
					// IllegalBlockSizeException.
					if (bytes == null || bytes.length == 0) {
						throw new InvalidKeyException("Material not obtained or too short");
					}

					// Add the checksum to the key material ...

					bytes = addChecksum(bytes);

					// Encrypt with the first cipher ...

					bytes = fCipher0.doFinal(bytes);

					// Add the IV specified ... 

					bytes = addIv(bytes);

					// Reverse the data ...

					bytes = reverse(bytes);

					// Finish with the second cipher ...

					wrappedKey = fCipher1.doFinal(bytes);

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the result ...

			return wrappedKey;

		}

		public Key unwrap(byte[] wrappedKey, EncryptionMethod encMeth, String type) throws BadPaddingException,
				IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
				StructureException {

			// Clear the result ...

			Key key = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				// The length is checked before any decryption, against the key generation engine
				// for encMeth and type.
				case UNWRAP_MODE:

					// Make sure we have some data to process ...

					if (wrappedKey == null) {
						throw new NullPointerException("Data not specified");
					}

					// If the data length is unreasonable ...

					KeyGenerationEngine kge = fAlgorithmFactory.getKeyGenerationEngine(encMeth);

					if (isUnreasonable(wrappedKey.length, kge, type)) {
						throw new InvalidKeyException("Wrong length: " + wrappedKey.length);
					}

					// Finish with the second cipher ...

					byte[] bytes = fCipher1.doFinal(wrappedKey);

					// Reverse the data ...

					bytes = reverse(bytes);

					// Extract the IV attached ...

					bytes = removeIv(bytes);

					// Finish with the first cipher ...

					bytes = fCipher0.doFinal(bytes);

					// Remove the checksum attached ...

					bytes = removeChecksum(bytes);

					// Make a key according to the type ...

					key = kge.generateKey(bytes, type);

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the result ...

			return key;

		}

	}

	// Base class for AES in CBC mode ...

	/**
	 * A <code>AESCBC</code> implements AES in CBC mode.
	 */
	abstract static class AESCBC extends EncryptionEngine {

		// Constants ...

		private static final String TRANS = "AES/CBC/NoPadding";

		/**
		 * This is the AES block length in bytes. The IV, the held-back buffer and the pad count
		 * range of 1 to 16 all follow it.
		 */
		private static final int BLOCK_SIZE = 16;

		// Members ...

		private EncryptionMethod fEncryptionMethod;
		private int fOpMode;
		private Key fKey;
		private Cipher fCipher;
		private boolean fFirstOutput;
		private int fLength;
		private byte[] fIv;
		private int fIvIndex;
		private boolean fInitialized;
		private byte[] fBuffer;
		private int fBufferIndex;

		// Preps ...

		/**
		 * Creates an AES in CBC mode with the provider specified.
		 * 
		 * @param encMeth The encryption method for this cipher
		 * @param provider The provider to provide actual implementation
		 */
		AESCBC(EncryptionMethod encMeth, String provider) throws NoSuchAlgorithmException, NoSuchPaddingException,
				NoSuchProviderException {

			// Keep the encryption method ...

			fEncryptionMethod = encMeth;

			// Get the cipher instance ...

			if (provider != null) {
				// With NoPadding, the pads are added and stripped by this class, as in
				// TripleDESCBC.
				fCipher = Cipher.getInstance(TRANS, provider);
			} else {
				fCipher = Cipher.getInstance(TRANS);
			}

			// Clear the work fields ...

			fIvIndex = -1;
			// -1 marks both indexes unused until init in DECRYPT_MODE sets them to 0.
			fBufferIndex = -1;

		}

		/**
		 * Adds the maintained IV and the actual output.
		 * 
		 * @param output The program output if any
		 * @return The output to be returned
		 */
		private byte[] addIv(byte[] output) {

			// Clear the output to be returned ...

			byte[] output2 = null;

			// If there is actual output ...

			if (output != null && output.length > 0) {

				// Get the IV ...

				byte[] iv = fCipher.getIV();

				// Merge IV and the actual output ...

				output2 = new byte[iv.length + output.length];

				// Example: 20 plaintext bytes give 16 bytes from the cipher and 32 returned with
				// the 16-byte IV.
				System.arraycopy(iv, 0, output2, 0, iv.length);
				System.arraycopy(output, 0, output2, iv.length, output.length);

				// Otherwise ...

			} else {

				// Keep just the IV ...

				output2 = fCipher.getIV();

			}

			// Return the output ...

			return output2;

		}

		/**
		 * Removes the IV found in the input.
		 * 
		 * @param input The input data to be removed from
		 * @return The input data to be returned if any
		 */
		private byte[] removeIv(byte[] input) {

			// Clear the input data to be returned ...

			byte[] input2 = null;

			// Compute the yet space to be filled for IV in cache ...

			int i = BLOCK_SIZE - fIvIndex;

			// If the data to be read is still not enough for IV ...

			if (i > input.length) {

				// Get the data as a part of IV ...

				System.arraycopy(input, 0, fIv, fIvIndex, input.length);

				// Advance the index in IV cache ...

				fIvIndex += input.length;

				// Return nothing ...

				input2 = new byte[0];

				// Otherwise ...

			} else {

				// Get the data for the remaining IV ...

				System.arraycopy(input, 0, fIv, fIvIndex, i);

				// Initialize the cipher for the first time with the key and the IV ...

				try {
					// There is no null check on the key here; the subclasses reject a null key in
					// init for every mode.
					fCipher.init(fOpMode, fKey, new IvParameterSpec(fIv));
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				} catch (InvalidKeyException e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				}

				// Reset the index in IV cache ...

				fIvIndex = -1;

				// Signalize the decipher has started ...

				fInitialized = true;

				// Split the remaining data as the data to be read ...

				input2 = new byte[input.length - i];

				System.arraycopy(input, i, input2, 0, input2.length);

			}

			// Return the input data to be processed further ...

			return input2;

		}

		/**
		 * Adds the predetermined pads for the input.
		 * 
		 * @param input The actual input to be added
		 * @return The input data to be returned
		 */
		private byte[] addPads(byte[] input) {

			// Compute the number of the pads to be added ...

			int i = BLOCK_SIZE - fLength % BLOCK_SIZE;

			// Compute the return size for the pads and the actual input ...

			int j = 0;

			// Example: a 13-byte total gives 3 pads of value 3, and a 32-byte total gives sixteen
			// 16s.
			if (input != null) {
				j += input.length;
			}
			j += i;

			// Prepare for the return ...

			byte[] input2 = new byte[j];

			// If there is an actual input ...

			if (input != null) {

				// Set the input ...

				System.arraycopy(input, 0, input2, 0, input.length);

			}

			// Set the pads ...

			for (int k = j - i; k < j; k++) {
				input2[k] = (byte) i;
			}

			// Return the result ...

			return input2;

		}

		/**
		 * Buffers the data read and returns the data before the stand-by bytes.
		 * 
		 * @param output The actual output to be buffered
		 * @return The output before the stand-by bytes
		 */
		private byte[] bufferData(byte[] output) {

			// Clear the output data to be returned ...

			byte[] output2 = null;

			// If there was actual output ...

			if (output != null && output.length > 0) {

				// If all the output data fits in the buffer ...

				if (BLOCK_SIZE - fBufferIndex >= output.length) {

					// Set the data in the buffer ...

					System.arraycopy(output, 0, fBuffer, fBufferIndex, output.length);

					// Advance the index of the buffer ...

					fBufferIndex += output.length;

					// Otherwise ...

				} else {

					// Compute the tentative output data ...

					byte[] bytes = new byte[fBufferIndex + output.length];

					System.arraycopy(fBuffer, 0, bytes, 0, fBufferIndex);
					System.arraycopy(output, 0, bytes, fBufferIndex, output.length);

					// Split the actual output data to be returned and that for the stand-by buffer ...

					output2 = new byte[bytes.length - BLOCK_SIZE];

					// Example: 16 held bytes plus 32 new ones give 48. The first 32 are returned
					// and the last 16 stay held.
					System.arraycopy(bytes, 0, output2, 0, output2.length);

					// Replace the output buffer with stand-by bytes ...

					System.arraycopy(bytes, output2.length, fBuffer, 0, BLOCK_SIZE);

					// Reset the index of the buffer ...

					fBufferIndex = BLOCK_SIZE;

				}

			}

			// Return the result ...

			return output2;

		}

		/**
		 * Removes the pads found in the data read from the buffer and input data.
		 * 
		 * @param output The actual output data if any
		 * @return The output data to be returned
		 */
		private byte[] removePads(byte[] output) throws BadPaddingException {

			// Compute the length of the actual output ...

			int i = 0;

			if (output != null) {
				i += output.length;
			}

			// Compute the tentative data ...

			byte[] bytes = new byte[fBufferIndex + i];

			System.arraycopy(fBuffer, 0, bytes, 0, fBufferIndex);

			if (output != null) {
				System.arraycopy(output, 0, bytes, fBufferIndex, output.length);
			}

			// Reset the index of the buffer ...  

			fBufferIndex = -1;

			// Make sure the data is of minimum size ...

			if (bytes.length == 0) {
				throw new BadPaddingException("No pads");
			}

			// Get the supposed number of the pads ...

			int j = bytes[bytes.length - 1] & 0x000000ff;

			// Make sure the number is between 1 and BLOCK_SIZE inclusively ...

			if (j <= 0 || j > BLOCK_SIZE) {
				// After the & 0xff, the count must lie from 1 to 16.
				throw new BadPaddingException("Wrong number: " + j);
			}

			// Make sure the length of the data is sufficient for the number of the pads ...

			if (j > bytes.length) {
				throw new BadPaddingException("Fewer pads");
			}

			// Clear the data to be returned ...

			byte[] output2 = null;

			// Retrieve the actual data if there is ahead ...

			if (j < bytes.length) {

				// Example: 32 bytes ending in 5 leave 27. Data made only of pads yields null.
				output2 = new byte[bytes.length - j];

				System.arraycopy(bytes, 0, output2, 0, output2.length);

			}

			// Return the result ... 

			return output2;

		}

		// Details ...

		public EncryptionMethod getEncryptionMethod() {
			return fEncryptionMethod;
		}

		public Provider getProvider() {
			return fCipher.getProvider();
		}

		public AlgorithmParameters getParameters() {
			return fCipher.getParameters();
		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Keep the operation mode and the key ...

			fOpMode = opMode;

			// The key is kept for removeIv, which initializes the cipher once the IV has been
			// read.
			fKey = key;

			// Initialize the engine appropriately according to the operation mode ...

			switch (opMode) {
				// The subclasses check that the key is present and of the right length before this
				// runs.
				case ENCRYPT_MODE:

					// Initialize the cipher ...

					if (params == null) {
						fCipher.init(opMode, key);
					} else if (params instanceof AlgorithmParameterSpec) {
						fCipher.init(opMode, key, (AlgorithmParameterSpec) params);
					} else if (params instanceof AlgorithmParameters) {
						fCipher.init(opMode, key, (AlgorithmParameters) params);
					} else {
						throw new IllegalArgumentException("Instance of unknown class: " + params.getClass().getName());
					}

					// Signalize it's ready to add the IV ...

					fFirstOutput = true;

					// Reset the length of the payload ...

					fLength = 0;

					break;
				// params is ignored, and the IV comes from the first 16 bytes of the ciphertext.
				case DECRYPT_MODE:

					// Initialize the cache for IV ...

					fIv = new byte[BLOCK_SIZE];

					fIvIndex = 0;

					// Signalize the decipher hasn't started yet ...

					fInitialized = false;

					// Initialize the buffer ...

					fBuffer = new byte[BLOCK_SIZE];

					// Reset the index of the buffer ...

					fBufferIndex = 0;

					break;
				case WRAP_MODE:
				case UNWRAP_MODE:

					// We don't support wrapping/unwrapping of keys using AES in CBC ...

					throw new IllegalArgumentException("Unsupported operation mode: " + opMode);

				default:

					// Unknown operation mode ...

					throw new IllegalArgumentException("Unknown operation mode: " + opMode);

			}

		}

		// Actions ...

		public byte[] update(byte[] input) {

			// Clear the output to be returned ...

			byte[] output = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case ENCRYPT_MODE:

					// Make sure we have some data to process ...

					if (input == null) {
						throw new NullPointerException("Data not specified");
					}

					// Process the input data ...

					output = fCipher.update(input);

					// Add the IV appropriately ...

					if (fFirstOutput) {

						output = addIv(output);

						fFirstOutput = false;

					}

					// Increase the length of the payload ...

					fLength += input.length;

					break;
				// The two steps below follow the same order as in TripleDESCBC: removeIv may
				// finish the IV and let the same input go on to the cipher.
				case DECRYPT_MODE:

					// Make sure we have some data to process ...

					if (input == null) {
						throw new NullPointerException("Data not specified");
					}

					// If we haven't started decryption yet ...

					if (!fInitialized) {

						// Remove the IV ...

						input = removeIv(input);

					}

					// If we have passed the decryption initialization ...

					if (fInitialized) {

						// Process the input data ...

						output = fCipher.update(input);

						// Buffer the output data ...

						output = bufferData(output);

					}

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the output ...

			return output;

		}

		public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {
			return doFinal(null);
		}

		public byte[] doFinal(byte[] input) throws BadPaddingException, IllegalBlockSizeException {

			// Clear the output to be returned ...

			byte[] output = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case ENCRYPT_MODE:

					// Increase the length of the payload ...

					if (input != null) {
						// This must come before addPads, which sizes the pads from fLength.
						fLength += input.length;
					}

					// Insert pads ...

					input = addPads(input);

					// Finish the encryption ...

					output = fCipher.doFinal(input);

					// Add the IV ...

					if (fFirstOutput) {

						output = addIv(output);

					}

					// Reset the engine ...

					fFirstOutput = true;
					fLength = 0;

					break;
				case DECRYPT_MODE:

					// If there is actual input data ...

					if (input != null) {

						// If we haven't started decryption yet ...

						if (!fInitialized) {

							// Remove the IV ...

							input = removeIv(input);

						}

						// Finish the decryption ...

						output = fCipher.doFinal(input);

						// Otherwise ...

					} else {

						// Finish the decryption with internal state of cipher ...

						output = fCipher.doFinal();

					}

					// Remove the pads if any ...

					output = removePads(output);

					// Reset the engine ...

					fIvIndex = 0;
					// These resets run only when removePads returns. After a BadPaddingException,
					// call init again before reuse.
					fInitialized = false;
					fBufferIndex = 0;

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the output ...

			return output;

		}

	}

	// AES 128 in CBC mode ...

	/**
	 * A <code>AES128CBC</code> implements AES in CBC mode with 128-bit keys.
	 */
	static class AES128CBC extends AESCBC {

		// Constants ...

		private static final int KEY_LENGTH = 16;

		// Preps ...

		/**
		 * Creates an AES in CBC mode with 128-bit keys and the provider specified.
		 * 
		 * @param encMeth The encryption method for this cipher
		 * @param provider The provider to provide actual implementation
		 */
		AES128CBC(EncryptionMethod encMeth, String provider) throws NoSuchAlgorithmException, NoSuchPaddingException,
				NoSuchProviderException {

			super(encMeth, provider);

		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Make sure key is present ...

			if (key == null) {
				// The key is checked for every mode, including decryption, where AESCBC itself
				// would only use it once the IV arrives.
				throw new NullPointerException("Key not specified");
			}

			// Make sure key material is present and of correct length ...

			byte[] bytes = key.getEncoded();

			if (bytes == null) {
				throw new InvalidKeyException("Material not obtained");
			}

			// Example: a 24-byte key is rejected here even though AES accepts it, so each subclass
			// takes exactly one key size.
			if (bytes.length != KEY_LENGTH) {
				throw new InvalidKeyException("Wrong length: " + bytes.length);
			}

			// Initialize the engine ...

			super.init(opMode, key, params);

		}

		// Actions ...

		public byte[] wrap(Key key) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchProviderException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$AES128CBC.wrap(java.security.Key)");
		}

		public Key unwrap(byte[] wrappedKey, EncryptionMethod encMeth, String type) throws BadPaddingException,
				IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
				StructureException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$AES128CBC.unwrap" + "(byte[], com.ibm.xml."
					+ "enc.EncryptionMethod, java.lang.String)");
		}

	}

	// AES 192 in CBC mode ...

	/**
	 * A <code>AES192CBC</code> implements AES in CBC mode with 192-bit keys.
	 */
	static class AES192CBC extends AESCBC {

		// Constants ...

		private static final int KEY_LENGTH = 24;

		// Preps ...

		/**
		 * Creates an AES in CBC mode with 192-bit keys and the provider specified.
		 * 
		 * @param encMeth The encryption method for this cipher
		 * @param provider The provider to provide actual implementation
		 */
		AES192CBC(EncryptionMethod encMeth, String provider) throws NoSuchAlgorithmException, NoSuchPaddingException,
				NoSuchProviderException {

			super(encMeth, provider);

		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Make sure key is present ...

			if (key == null) {
				throw new NullPointerException("Key not specified");
			}

			// Make sure key material is present and of correct length ...

			byte[] bytes = key.getEncoded();

			if (bytes == null) {
				throw new InvalidKeyException("Material not obtained");
			}

			// Only 24-byte keys are accepted.
			if (bytes.length != KEY_LENGTH) {
				throw new InvalidKeyException("Wrong length: " + bytes.length);
			}

			// Initialize the engine ...

			super.init(opMode, key, params);

		}

		// Actions ...

		public byte[] wrap(Key key) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchProviderException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$AES192CBC.wrap(java.security.Key)");
		}

		public Key unwrap(byte[] wrappedKey, EncryptionMethod encMeth, String type) throws BadPaddingException,
				IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
				StructureException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$AES192CBC.unwrap" + "(byte[], com.ibm.xml."
					+ "enc.EncryptionMethod, java.lang.String)");
		}

	}

	// AES 256 in CBC mode ...

	/**
	 * An <code>AES256CBC</code> implements AES in CBC mode with 256-bit keys.
	 */
	static class AES256CBC extends AESCBC {

		// Constants ...

		private static final int KEY_LENGTH = 32;

		// Preps ...

		/**
		 * Creates an AES in CBC mode with 256-bit keys and the provider specified.
		 * 
		 * @param encMeth The encryption method for this cipher
		 * @param provider The provider to provide actual implementation
		 */
		AES256CBC(EncryptionMethod encMeth, String provider) throws NoSuchAlgorithmException, NoSuchPaddingException,
				NoSuchProviderException {

			super(encMeth, provider);

		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Make sure key is present ...

			if (key == null) {
				throw new NullPointerException("Key not specified");
			}

			// Make sure key material is present and of correct length ...

			byte[] bytes = key.getEncoded();

			if (bytes == null) {
				throw new InvalidKeyException("Material not obtained");
			}

			// Only 32-byte keys are accepted.
			if (bytes.length != KEY_LENGTH) {
				throw new InvalidKeyException("Wrong length: " + bytes.length);
			}

			// Initialize the engine ...

			super.init(opMode, key, params);

		}

		// Actions ...

		public byte[] wrap(Key key) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchProviderException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$AES256CBC.wrap(java.security.Key)");
		}

		public Key unwrap(byte[] wrappedKey, EncryptionMethod encMeth, String type) throws BadPaddingException,
				IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
				StructureException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$AES256CBC.unwrap" + "(byte[], com.ibm.xml."
					+ "enc.EncryptionMethod, java.lang.String)");
		}

	}

	// Base class for AES Key Wrap

	/**
	 * A <code>KWAES</code> implements the AES Key Wrap algorithm by using the TRANS transformation.
	 */
	abstract static class KWAES extends EncryptionEngine {

		// Constants ...

		private static final String TRANS = "AES/ECB/NoPadding";

		/**
		 * Key wrap works in 8-byte halves of the 16-byte AES block, not in whole AES blocks.
		 */
		private static final int BLOCK_SIZE = 8;

		/**
		 * This is the fixed front value put ahead of the key material. Unwrap rejects the result
		 * unless the first 8 bytes come back equal to it.
		 */
		private static final byte[] PADS = new byte[] { (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,
				(byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6 };

		// Members ...

		private EncryptionMethod fEncryptionMethod;
		private AlgorithmFactoryExtn fAlgorithmFactory;
		private int fOpMode;
		/**
		 * ECB with no padding, so each doFinal encrypts or decrypts exactly one 16-byte block with
		 * no chaining between calls.
		 */
		private Cipher fCipher;

		// Preps ...

		/**
		 * Creates an AES Key Wrap algorithm object with the provider specified.
		 * 
		 * @param encMeth The encryption method for this algorithm
		 * @param provider The provider to provide actual implementation
		 */
		KWAES(EncryptionMethod encMeth, String provider, AlgorithmFactoryExtn factory) throws NoSuchAlgorithmException,
				NoSuchPaddingException, NoSuchProviderException {

			// Keep the given members ... 

			fEncryptionMethod = encMeth;
			fAlgorithmFactory = factory;

			// Get the cipher instances ...

			if (provider != null) {
				fCipher = Cipher.getInstance(TRANS, provider);
			} else {
				fCipher = Cipher.getInstance(TRANS);
			}

		}

		/**
		 * Encrypts the input bytes given.
		 * 
		 * @param blocks The input bytes
		 * @param n The number of blocks to be encrypted
		 */
		private void encryptBlocks(byte[] blocks, int n) throws BadPaddingException, IllegalBlockSizeException {

			// Six rounds over blocks 1..n, with the step counter t running from 1 to 6n. Example:
			// n = 2 gives t = 1 through 12.
			for (int j = 0; j <= 5; j++) {

				for (int i = 1; i <= n; i++) {

					int t = i + j * n;

					// Each step encrypts the front value together with block i, then XORs the step
					// counter into the new front value.
					processBlock(blocks, i);
					xorBlock(blocks, t);

				}

			}

		}

		/**
		 * Decrypts the input bytes given.
		 * 
		 * @param blocks The input bytes
		 * @param n The number of blocks to be decrypted
		 */
		private void decryptBlocks(byte[] blocks, int n) throws BadPaddingException, IllegalBlockSizeException {

			// This is the exact reverse of encryptBlocks. The same t values run downward from 6n
			// to 1, and the XOR comes before the decryption.
			for (int j = 5; j >= 0; j--) {

				for (int i = n; i >= 1; i--) {

					int t = i + j * n;

					xorBlock(blocks, t);
					processBlock(blocks, i);

				}

			}

		}

		/**
		 * Processes the input bytes given.
		 * 
		 * @param bytes The input bytes
		 * @param i The index of the input block in the bytes
		 */
		private void processBlock(byte[] bytes, int i) throws BadPaddingException, IllegalBlockSizeException {

			// Bytes 0..7 hold the running front value, and block i sits at offset 8 * i. The pair
			// forms one 16-byte AES block, and both halves are written back in place.
			byte[] bytes2 = new byte[16];

			System.arraycopy(bytes, 0, bytes2, 0, BLOCK_SIZE);
			System.arraycopy(bytes, BLOCK_SIZE * i, bytes2, BLOCK_SIZE, BLOCK_SIZE);

			// init set fCipher to encrypt or decrypt, so this one helper serves both wrap and
			// unwrap.
			bytes2 = fCipher.doFinal(bytes2);

			System.arraycopy(bytes2, 0, bytes, 0, BLOCK_SIZE);
			System.arraycopy(bytes2, BLOCK_SIZE, bytes, BLOCK_SIZE * i, BLOCK_SIZE);

		}

		/**
		 * XORs the input bytes given.
		 * 
		 * @param bytes The input bytes
		 * @param t The number to be XORed
		 */
		private void xorBlock(byte[] bytes, int t) {

			// t is XORed big-endian into the last bytes of the 8-byte front value, leaving the
			// leading bytes as they are. Example: t = 12 is one byte, XORed into byte 7. t = 300
			// is 0x01 0x2C, XORed into bytes 6 and 7. For t = 200 a leading sign byte of 0
			// appears, and it XORs as zero.
			byte[] tBytes = BigInteger.valueOf(t).toByteArray();

			for (int i = 0; i < BLOCK_SIZE; i++) {

				int j = i - BLOCK_SIZE + tBytes.length;

				int k = j >= 0 ? tBytes[j] : 0;

				k ^= bytes[i];

				bytes[i] = (byte) k;

			}

		}

		/**
		 * Determines whether the pads given differ from the predefined ones.
		 * 
		 * @param p The pads given
		 * @return <code>true</code> if changed; <code>false</code> otherwise
		 */
		private boolean arePadsChanged(byte[] p) {

			boolean changed = false;
			for (int i = 0; !changed && i < PADS.length; i++) {
				if (p[i] != PADS[i]) {
					changed = true;
				}
			}

			return changed;

		}

		// Details ...

		public EncryptionMethod getEncryptionMethod() {
			return fEncryptionMethod;
		}

		public Provider getProvider() {
			return fCipher.getProvider();
		}

		public AlgorithmParameters getParameters() {
			return fCipher.getParameters();
		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Keep the operation mode ...

			fOpMode = opMode;

			// Initialize the cipher and the engine appropriately according to the operation mode ...

			switch (opMode) {
				case ENCRYPT_MODE:
				case DECRYPT_MODE:

					// We don't support encryption/decryption using AES Key Wrap ...

					throw new IllegalArgumentException("Unsupported operation mode: " + opMode);

				// No key check is done here; the subclasses reject a null or wrongly sized key
				// before this runs. params is ignored in every mode.
				case WRAP_MODE:

					// Initialize the encryption cipher ...

					fCipher.init(ENCRYPT_MODE, key);

					break;
				case UNWRAP_MODE:

					// Initialize the decryption cipher ...

					fCipher.init(DECRYPT_MODE, key);

					break;
				default:

					// Unknown operation mode ...

					throw new IllegalArgumentException("Unknown operation mode: " + opMode);

			}

		}

		// Actions ...

		public byte[] wrap(Key key) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchProviderException {

			// Clear the result ...

			byte[] wrappedKey = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case WRAP_MODE:

					// Make sure we have some data to process ...

					if (key == null) {
						throw new NullPointerException("Data not specified");
					}

					// Get the wrap key material ...

					byte[] bytes = key.getEncoded();

					if (bytes == null || bytes.length == 0) {
						throw new InvalidKeyException("Material not obtained or too short");
					}

					// If the material length is not multiple of 8 bytes ...

					if (bytes.length % BLOCK_SIZE > 0) {
						// The material is split into 8-byte blocks, so a 20-byte key is rejected
						// here and a 16-byte key gives n = 2.
						throw new InvalidKeyException("Material not multiple of 8 bytes");
					}

					// Create a buffer for the input bytes ...

					wrappedKey = new byte[PADS.length + bytes.length];

					// Add the pads and the data bytes ...

					System.arraycopy(PADS, 0, wrappedKey, 0, PADS.length);
					System.arraycopy(bytes, 0, wrappedKey, PADS.length, bytes.length);

					// Compute the number of the blocks to be encrypted ...

					int n = bytes.length / BLOCK_SIZE;

					// Encrypt the bytes if there are at least two blocks ...

					if (n > 1) {

						// With two or more blocks the six-round scheme runs. Example: 32 bytes of
						// material give n = 4, 24 steps and 40 bytes out. With a single 8-byte
						// block, the front value and that block are instead encrypted once, as one
						// AES block.
						encryptBlocks(wrappedKey, n);

					} else {

						// There's only one block, so simply process the only block ...

						processBlock(wrappedKey, 1);

					}

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the result ...

			return wrappedKey;

		}

		public Key unwrap(byte[] wrappedKey, EncryptionMethod encMeth, String type) throws BadPaddingException,
				IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
				StructureException {

			// Clear the result ...

			Key key = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case UNWRAP_MODE:

					// Make sure we have some data to process ...

					if (wrappedKey == null) {
						throw new NullPointerException("Data not specified");
					}

					// If the data is too short ...

					if (wrappedKey.length < 16) {
						// The data must hold at least the 8-byte front value plus one block.
						throw new InvalidKeyException("Too short data");
					}

					// If the data is not multiple of 8 ...

					if (wrappedKey.length % BLOCK_SIZE > 0) {
						throw new InvalidKeyException("Data not multiple of 8 bytes");
					}

					// Clone the input ...

					byte[] bytes1 = wrappedKey.clone();

					// Compute the number of the encrypted blocks ...

					int n = bytes1.length / BLOCK_SIZE - 1;

					// n counts the blocks after the front value. Example: 40 bytes give n = 4.
					// Sixteen bytes give n = 1 and take the single AES decryption below, which
					// mirrors wrap.
					if (n > 1) {

						decryptBlocks(bytes1, n);

					} else {

						// There's only one encrypted block, so simply process the only block ...

						processBlock(bytes1, 1);

					}

					// If the pads are not as predefined ...

					if (arePadsChanged(bytes1)) {
						// A wrong key or altered data shows up here as a changed front value.
						throw new BadPaddingException("Wrong pads");
					}

					// Drop the pads from the data ...

					byte[] bytes2 = new byte[bytes1.length - BLOCK_SIZE];

					// Drops the 8-byte front value. What remains is the key material passed to
					// generateKey.
					System.arraycopy(bytes1, BLOCK_SIZE, bytes2, 0, bytes2.length);

					// Make a key according to the type ...

					KeyGenerationEngine kge = fAlgorithmFactory.getKeyGenerationEngine(encMeth);

					key = kge.generateKey(bytes2, type);

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the result ...

			return key;

		}

	}

	// AES 128 Key Wrap ...

	/**
	 * A <code>KWAES128</code> implements the AES Key Wrap algorithm with 128-bit keys.
	 */
	static class KWAES128 extends KWAES {

		// Constants ...

		private static final int KEY_LENGTH = 16;

		// Preps ...

		/**
		 * Creates an AES Key Wrap algorithm object for 128-bit keys with the provider specified.
		 * 
		 * @param encMeth The encryption method for this algorithm
		 * @param provider The provider to provide actual implementation
		 */
		KWAES128(EncryptionMethod encMeth, String provider, AlgorithmFactoryExtn factory)
				throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {

			super(encMeth, provider, factory);

		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Make sure key is present ...

			if (key == null) {
				// This check applies to every mode, so wrap and unwrap both need a key-encrypting
				// key.
				throw new NullPointerException("Key not specified");
			}

			// Make sure key material is present and of correct length ...

			byte[] bytes = key.getEncoded();

			if (bytes == null) {
				throw new InvalidKeyException("Material not obtained");
			}

			// This is the size of the key-encrypting key only. The key being wrapped may be any
			// non-empty multiple of 8 bytes.
			if (bytes.length != KEY_LENGTH) {
				throw new InvalidKeyException("Wrong length: " + bytes.length);
			}

			// Initialize the engine ...

			super.init(opMode, key, params);

		}

		// Actions ...

		public byte[] update(byte[] input) {
			// Key wrap engines support only wrap and unwrap, so the stream-style calls always
			// throw.
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWAES128.update(byte[])");
		}

		public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWAES128.doFinal()");
		}

		public byte[] doFinal(byte[] input) throws BadPaddingException, IllegalBlockSizeException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWAES128.doFinal(byte[])");
		}

	}

	// AES 192 Key Wrap ...

	/**
	 * A <code>KWAES192</code> implements the AES Key Wrap algorithm with 192-bit keys.
	 */
	static class KWAES192 extends KWAES {

		// Constants ...

		private static final int KEY_LENGTH = 24;

		// Preps ...

		/**
		 * Creates an AES Key Wrap algorithm object for 192-bit keys with the provider specified.
		 * 
		 * @param encMeth The encryption method for this algorithm
		 * @param provider The provider to provide actual implementation
		 */
		KWAES192(EncryptionMethod encMeth, String provider, AlgorithmFactoryExtn factory)
				throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {

			super(encMeth, provider, factory);

		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Make sure key is present ...

			if (key == null) {
				throw new NullPointerException("Key not specified");
			}

			// Make sure key material is present and of correct length ...

			byte[] bytes = key.getEncoded();

			if (bytes == null) {
				throw new InvalidKeyException("Material not obtained");
			}

			if (bytes.length != KEY_LENGTH) {
				throw new InvalidKeyException("Wrong length: " + bytes.length);
			}

			// Initialize the engine ...

			super.init(opMode, key, params);

		}

		// Actions ...

		public byte[] update(byte[] input) {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWAES192.update(byte[])");
		}

		public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWAES192.doFinal()");
		}

		public byte[] doFinal(byte[] input) throws BadPaddingException, IllegalBlockSizeException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWAES192.doFinal(byte[])");
		}

	}

	// AES 256 Key Wrap ...

	/**
	 * A <code>KWAES256</code> implements the AES Key Wrap algorithm with 256-bit keys.
	 */
	static class KWAES256 extends KWAES {

		// Constants ...

		private static final int KEY_LENGTH = 32;

		// Preps ...

		/**
		 * Creates an AES Key Wrap algorithm object for 256-bit keys with the provider specified.
		 * 
		 * @param encMeth The encryption method for this algorithm
		 * @param provider The provider to provide actual implementation
		 */
		KWAES256(EncryptionMethod encMeth, String provider, AlgorithmFactoryExtn factory)
				throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {

			super(encMeth, provider, factory);

		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Make sure key is present ...

			if (key == null) {
				throw new NullPointerException("Key not specified");
			}

			// Make sure key material is present and of correct length ...

			byte[] bytes = key.getEncoded();

			if (bytes == null) {
				throw new InvalidKeyException("Material not obtained");
			}

			if (bytes.length != KEY_LENGTH) {
				throw new InvalidKeyException("Wrong length: " + bytes.length);
			}

			// Initialize the engine ...

			super.init(opMode, key, params);

		}

		// Actions ...

		public byte[] update(byte[] input) {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWAES256.update(byte[])");
		}

		public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWAES256.doFinal()");
		}

		public byte[] doFinal(byte[] input) throws BadPaddingException, IllegalBlockSizeException {
			throw new UnsupportedOperationException("Unsupported method: "
					+ "com.ibm.xml.enc.EncryptionEngine$KWAES256.doFinal(byte[])");
		}

	}

	// Base class for RSA variants ...

	/**
	 * A <code>RSA</code> implements RSA encryption.
	 */
	abstract static class RSA extends EncryptionEngine {

		// Members ...

		private EncryptionMethod fEncryptionMethod;
		private AlgorithmFactoryExtn fAlgorithmFactory;
		/**
		 * This holds the engine mode (1 to 4), not the remapped cipher mode. update and doFinal
		 * accept only encrypt and decrypt, and wrap and unwrap accept only their own mode.
		 */
		private int fOpMode;
		private Cipher fCipher;

		// Preps ...

		/**
		 * Creates an RSA encryption engine with the parameters given.
		 * 
		 * @param encMeth The encryption method for this encryption engine
		 * @param provider The provider of this encryption engine
		 * @param factory The algorithm factory for this encryption engine
		 * @param trans The transformation for this encryption engine
		 */
		RSA(EncryptionMethod encMeth, String provider, AlgorithmFactoryExtn factory, String trans)
				throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {

			// Keep the given members ... 

			fEncryptionMethod = encMeth;
			fAlgorithmFactory = factory;

			// Get the cipher instances ...

			if (provider != null) {
				fCipher = Cipher.getInstance(trans, provider);
			} else {
				fCipher = Cipher.getInstance(trans);
			}

		}

		// Details ...

		public EncryptionMethod getEncryptionMethod() {
			return fEncryptionMethod;
		}

		public Provider getProvider() {
			return fCipher.getProvider();
		}

		public AlgorithmParameters getParameters() {
			return fCipher.getParameters();
		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Keep the operation mode ...

			fOpMode = opMode;

			// Map the engine mode to cipher mode ...

			switch (opMode) {
				// The mode is checked before the key, so an unknown mode throws
				// IllegalArgumentException even when the key is null.
				case ENCRYPT_MODE:
				case DECRYPT_MODE:

					break;

				// Wrapping is plain encryption of the encoded key bytes, so the cipher is set to
				// encrypt rather than to Cipher.WRAP_MODE.
				case WRAP_MODE:

					// Map to encrypt mode ...

					opMode = Cipher.ENCRYPT_MODE;

					break;
				case UNWRAP_MODE:

					// Map to decrypt mode ...

					opMode = Cipher.DECRYPT_MODE;

					break;
				default:

					// Unknown operation mode ...

					throw new IllegalArgumentException("Unknown operation mode: " + opMode);

			}

			// Make sure key is present ...

			if (key == null) {
				throw new NullPointerException("Key not specified");
			}

			// Initialize the cipher ...

			if (params == null) {
				fCipher.init(opMode, key);
			} else if (params instanceof AlgorithmParameterSpec) {
				fCipher.init(opMode, key, (AlgorithmParameterSpec) params);
			} else if (params instanceof AlgorithmParameters) {
				fCipher.init(opMode, key, (AlgorithmParameters) params);
			} else {
				throw new IllegalArgumentException("Instance of unknown class: " + params.getClass().getName());
			}

		}

		// Actions ...

		public byte[] update(byte[] input) {

			// Clear the output to be returned ...

			byte[] output = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case ENCRYPT_MODE:
				case DECRYPT_MODE:

					// Make sure we have some data to process ...	

					if (input == null) {
						throw new NullPointerException("Data not specified");
					}

					// Process the input data ...

					output = fCipher.update(input);

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the output ...

			return output;

		}

		public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {
			return doFinal(null);
		}

		public byte[] doFinal(byte[] input) throws BadPaddingException, IllegalBlockSizeException {

			// Clear the output to be returned ...

			byte[] output = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case ENCRYPT_MODE:
				case DECRYPT_MODE:

					// If there is actual data to process ...

					if (input != null) {

						// Finish the encryption/decryption ...

						output = fCipher.doFinal(input);

						// Otherwise ...

					} else {

						// Finish the encryption/decryption with internal state of cipher ...

						output = fCipher.doFinal();

					}

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the output ...

			return output;

		}

		public byte[] wrap(Key key) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchProviderException {

			// Clear the result ...

			byte[] wrappedKey = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case WRAP_MODE:

					// Make sure we have some data to process ...

					if (key == null) {
						throw new NullPointerException("Data not specified");
					}

					// Get the wrap key material ...

					byte[] bytes = key.getEncoded();

					// The encoded form is what gets encrypted, so a key whose getEncoded returns
					// null or an empty array cannot be wrapped.
					if (bytes == null || bytes.length == 0) {
						throw new InvalidKeyException("Material not obtained or too short");
					}

					// Encrypt with the cipher ...

					wrappedKey = fCipher.doFinal(bytes);

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the result ...

			return wrappedKey;

		}

		public Key unwrap(byte[] wrappedKey, EncryptionMethod encMeth, String type) throws BadPaddingException,
				IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
				StructureException {

			// Clear the result ...

			Key key = null;

			// Process the input appropriately according to the operation mode ...

			switch (fOpMode) {
				case UNWRAP_MODE:

					// Make sure we have some data to process ...

					if (wrappedKey == null) {
						throw new NullPointerException("Data not specified");
					}

					// If the data is too short ...

					if (wrappedKey.length == 0) {
						throw new InvalidKeyException("Too short data");
					}

					// Decrypt with the cipher ...

					byte[] bytes = fCipher.doFinal(wrappedKey);

					// Make a key according to the type ...

					KeyGenerationEngine kge = fAlgorithmFactory.getKeyGenerationEngine(encMeth);

					// The key is built by the engine for the encMeth argument, not for this
					// engine's own method.
					key = kge.generateKey(bytes, type);

					break;
				default:

					// The engine isn't initialized ...

					throw new IllegalStateException("Encryption engine not initialized");

			}

			// Return the result ...

			return key;

		}

	}

	// RSA with OAEP padding ...

	/**
	 * A <code>RSAOAEP</code> implements RSA encryption with OAEP padding.
	 */
	static class RSAOAEP extends RSA {

		// Constants ...

		private static final String TRANS = "RSA/ECB/OAEPPadding";

		// Preps ...

		/**
		 * Creates an RSA encryption engine with OAEP padding and the parameters given.
		 * 
		 * @param encMeth The encryption method for this encryption engine
		 * @param provider The provider of this encryption engine
		 * @param factory The algorithm factory for this encryption engine
		 */
		RSAOAEP(EncryptionMethod encMeth, String provider, AlgorithmFactoryExtn factory)
				throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {

			super(encMeth, provider, factory, TRANS);

		}

		// Work ...

		static Class elementClass;
		/**
		 * These classes are looked up by name on first use and then cached.
		 */
		static Class digestMethodClass;
		static Class oaepParamsClass;

		private Object getParameter(Class typeClass) throws InvalidAlgorithmParameterException {

			Object param = null;

			// Iterate to find out the instance of class specified ...

			try {

				// typeClass must offer a public static isOfType(Element) and a public constructor
				// that takes an Element. invoke is called with a null target, so an instance
				// method would fail.
				Class[] ctorTypes = new Class[] { elementClass == null ? (elementClass = classForName("org.w3c.dom.Element"))
						: elementClass };

				Method isOfType = typeClass.getMethod("isOfType", ctorTypes);

				Constructor ctor = typeClass.getConstructor(ctorTypes);

				// Scans the encryption method's parameters in order and builds an instance from
				// the first entry that matches. The result is null when none matches.
				Iterator iterator = super.getEncryptionMethod().getParameters().iterator();

				while (param == null && iterator.hasNext()) {

					Object[] args = new Object[] { iterator.next() };

					if (((Boolean) isOfType.invoke(null, args)).booleanValue()) {

						param = ctor.newInstance(args);

					}

				}

			} catch (Exception e) {
				// Reflection failures, including a missing isOfType or constructor, surface as
				// InvalidAlgorithmParameterException with the cause kept.
				throw new InvalidAlgorithmParameterException(e.toString(), e);
			}

			return param;

		}

		// Initialization ...

		public void init(int opMode, Key key, Object params) throws InvalidAlgorithmParameterException,
				InvalidKeyException {

			// Get the digest method to be used ...

			DigestMethod dm = (DigestMethod) getParameter(digestMethodClass == null ? (digestMethodClass = classForName("com.ibm.xml.enc.type.DigestMethod"))
					: digestMethodClass);

			// If the digest method is absent ...

			if (dm == null) {
				// A DigestMethod entry is required even when the caller passes params directly.
				throw new NullPointerException("DigestMethod not specified");
			}

			// Get the algorithm out ...

			String s = dm.getAlgorithm();

			if (s == null) {
				throw new NullPointerException("Algorithm not specified");
			}

			// If the digest algorithm is not supported ...

			if (!s.equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
				// Only SHA-1 is accepted, which matches the fixed SHA-1 and MGF1 choice in the
				// spec built below.
				throw new InvalidAlgorithmParameterException("Unknown algorithm: " + s);
			}

			// If the parameter isn't given directly ...

			if (params == null) {

				// Get the OAEP parameters ...

				OAEPParams op = (OAEPParams) getParameter(oaepParamsClass == null ? (oaepParamsClass = classForName("com.ibm.xml.enc.type.OAEPParams"))
						: oaepParamsClass);

				// If the OAEP parameters is present ...

				if (op != null) {

					// This spec is built only when the caller gave no params and an OAEPParams
					// entry exists, and its bytes become the OAEP encoding input. With neither,
					// the cipher runs with the provider's defaults for the transformation.
					params = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(op
							.getParameters()));

				}

			}

			// Initialize the cipher ...

			super.init(opMode, key, params);

		}

		/**
		 * Returns the class object associated with the class or interface with the given string name.
		 * 
		 * @param className The fully qualified name of the desired class
		 * @return The class object
		 */
		static Class classForName(String className) {
			try {
				// A missing class becomes NoClassDefFoundError. That is an Error, so the catch of
				// Exception in getParameter does not wrap it.
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}

	}

	// RSA with PKCS#1 v 1.5 padding ...

	/**
	 * A <code>RSA15</code> implements RSA encryption with PKCS#1 Version 1.5 padding.
	 */
	static class RSA15 extends RSA {

		// Constants ...

		private static final String TRANS = "RSA";

		// Preps ...

		/**
		 * Creates an RSA encryption engine with PKCS#1 Version 1.5 padding and the parameters given.
		 * 
		 * @param encMeth The encryption method for this encryption engine
		 * @param provider The provider of this encryption engine
		 * @param factory The algorithm factory for this encryption engine
		 */
		RSA15(EncryptionMethod encMeth, String provider, AlgorithmFactoryExtn factory) throws NoSuchAlgorithmException,
				NoSuchPaddingException, NoSuchProviderException {

			// The bare name leaves mode and padding to the provider's defaults for RSA.
			super(encMeth, provider, factory, TRANS);

		}

	}

}
