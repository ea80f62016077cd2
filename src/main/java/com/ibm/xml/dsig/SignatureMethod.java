package com.ibm.xml.dsig;

import com.ibm.dom.util.DOMUtil;
import com.ibm.dom.util.IndentConfig;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that generates and verifies signatures.
 * <p>
 * An instance of this class can be obtained by calling
 * {@link AlgorithmFactory#getSignatureMethod
 * AlgorithmFactory.getSignatureMethod}.
 */

public abstract class SignatureMethod {

    // constants for the Dsig algorithm identifiers
    public static final String DSA  = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    public static final String RSA  = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    public static final String HMAC = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";

    /**
     * Returns the algorithm URI which identifies this signature method.
     *
     * @return the URI for this signature method.
     */
    public abstract String getURI();

    /**
     * Initializes this signature method with the specified key,
     * to calculate and generate a signature.
     *
     * @param   key the private key.
     *
     * @exception InvalidKeyException if the private key is not valid.
     */
    public abstract void initSign(Key key) throws InvalidKeyException;

    /**
     * Initializes this signature method with the specified key,
     * to verify a signature.
     *
     * @param   key the public key.
     *
     * @exception InvalidKeyException if the public key is not valid.
     */
    public abstract void initVerify(Key key) throws InvalidKeyException;

    /**
     * Updates the data to be calculated or verified with
     * the specified byte array.
     *
     * @param   data the data to update with.
     *
     * @exception SignatureException if this signature method has not been
     *                  initialized with a private key.
     */
    public abstract void update(byte[] data) throws SignatureException;

    /**
     * Calculates the signature of all the updated input data.
     *
     * @return the value which represents the signature.
     *
     * @exception SignatureException if this signature method is not properly
     *                  initialized or the format of the value is incorrect.
     */
    public abstract byte[] sign() throws SignatureException;

    /**
     * Verifies the specified value as being the signature of all the
     * updated input data.
     *
     * @param   value the value which represents the signature to verify.
     * @return  whether the signature has been verified or not.
     *
     * @exception SignatureException if this signature method is not properly
     *                  initialized or the format of the value is incorrect.
     */
    public abstract boolean verify(byte[] value)
                                            throws SignatureException;

    /**
     * Creates a new DOM element representing this signature method from
     * the specified {@link Document Document}.
     *
     * @param   doc the <code>Document</code> used to create the DOM element.
     * @return the DOM representation of this signature method.
     */
    public Element createElement(Document doc) {
        // A null indent configuration is passed on, so subclasses that add children must accept
        // it.
        return createElement(doc,null);
    }

    /**
     * Creates a new DOM element representing this signature method from
     * the specified {@link Document Document} using the specified
     * {@link com.ibm.dom.util.IndentConfig indent configuration}.
     *
     * @param   doc the <code>Document</code> used to create the DOM element.
     * @param   iconf the indent configuration to use when creating the DOM
     * element.
     * @return the DOM representation of this signature method.
     */
    public Element createElement(Document doc, IndentConfig iconf) {
        Element sme = doc.createElementNS(XSignature.XMLDSIG_NAMESPACE,
                                          "SignatureMethod");
        sme.setAttribute("Algorithm", getURI());
        return sme;
    }



    /** An implementation of a signature method. */
    static class SignatureMethodImpl extends SignatureMethod {

        public SignatureMethodImpl(String type, String uri, String provider)
                            throws NoSuchAlgorithmException,
                                   NoSuchProviderException {
            // With a null provider the first registered provider for the type is used. A named
            // provider that is not installed raises NoSuchProviderException.
            signature = provider == null ? Signature.getInstance(type) :
                                           Signature.getInstance(type,provider);
            this.uri = uri;
        }

        public String getURI() {
            return uri;
        }

        public void initSign(Key privateKey) throws InvalidKeyException {
            // The casts throw ClassCastException, not InvalidKeyException, when the key is of the
            // wrong kind.
            signature.initSign((PrivateKey)privateKey);
        }

        public void initVerify(Key publicKey) throws InvalidKeyException {
            signature.initVerify((PublicKey)publicKey);
        }

        public void update(byte[] data) throws SignatureException {
            signature.update(data);
        }

        public byte[] sign() throws SignatureException {
            // Only the DSA URI is converted. The provider gives r and s as an ASN.1 SEQUENCE,
            // while the value used here is the two 20-byte halves joined. Other algorithms pass
            // their bytes unchanged.
            if ( uri.equals(SignatureMethod.DSA) ) {
                return decodeRSfromASN1(signature.sign());
            } else {
                return signature.sign();
            }
        }

        public boolean verify(byte[] value) throws SignatureException {
            if ( uri.equals(SignatureMethod.DSA) ) {
                // This is the reverse conversion, so a DSA value must be r and s joined before it
                // reaches the provider.
                return signature.verify(encodeRSinASN1(value));
            } else {
                return signature.verify(value);
            }
        }

        // wraps the raw r and s halves into an ASN.1 SEQUENCE of two INTEGERs
        private static byte[] encodeRSinASN1(byte[] rs) {
            // Each INTEGER is written in its minimal DER form: leading zero bytes dropped, and
            // one 0x00 added when the high bit is set. An odd length gives s one byte more than
            // r. Any length other than 40 is still encoded and only reported on standard error.
            int length = rs.length;
            if ( length != 40 ) {
                System.err.println( "DEBUG: r and s: " + length + " Byte" );
            }

            int i = length/2;
            byte[] r = new BigInteger(1, java.util.Arrays.copyOfRange(rs, 0, i)).toByteArray();
            byte[] s = new BigInteger(1, java.util.Arrays.copyOfRange(rs, i, length)).toByteArray();
            byte[] output = new byte[r.length+s.length+6];
            output[0] = 0x30;
            output[1] = (byte) (r.length+s.length+4);
            output[2] = 0x02;
            output[3] = (byte) r.length;
            System.arraycopy(r,0,output,4,r.length);
            output[4+r.length] = 0x02;
            output[5+r.length] = (byte) s.length;
            System.arraycopy(s,0,output,6+r.length,s.length);
            return output;
        }

        // extracts r and s from the ASN.1 form into two 20-byte halves
        private static byte[] decodeRSfromASN1(byte[] asn) {
            // Lengths are read as single bytes: r's at index 3, and s's just after r's bytes and
            // its 0x02 tag. Each half is right-aligned in 20 bytes. A 21-byte r with a leading
            // sign byte loses that byte, and a 19-byte r gets one leading zero.
            int rlength = asn[3];
            int slength = asn[4+rlength+1];
            byte[] output = new byte[40];

            if ( rlength < 20 ) {
                for ( int i=0; i<20-rlength; i++ ) output[i] = 0x00;
                System.arraycopy(asn,4,output,20-rlength,rlength);
            } else {
                System.arraycopy(asn,4+rlength-20,output,0,20);
            }
            if ( slength < 20 ) {
                for ( int i=0; i<20-slength; i++ ) output[20+i] = 0x00;
                System.arraycopy(asn,4+rlength+2,output,40-slength,slength);
            } else {
                System.arraycopy(asn,4+rlength+2+slength-20,output,20,20);
            }
            return output;
        }


        Signature signature;
        String uri;
    }



    /** An implementation of the HMAC-SHA1 signature method. */
    static class SignatureMethodHMAC extends SignatureMethod {

        // cache of the digest algorithm
        MessageDigest digest = MessageDigest.getInstance("SHA");
        int length; // output length in bytes
        byte[] key; // maybe not used
        private static final int B = 64;

        /**
         * L is in bits. Null means no HMACOutputLength and no truncation (length -1). With SHA-1's
         * 20-byte digest the minimum is max(80, 80) = 80 bits, and L = 96 stores length 12 bytes.
         */
        public SignatureMethodHMAC(Integer L) throws NoSuchAlgorithmException {
            if ( L == null ) {
                length = -1;
            } else {
                int l = L;

                if ( l <= 0 ) {
                    throw new NoSuchAlgorithmException
                        ("Output length is less than 1: " + l);
                }
                if ( l % 8 != 0 ) {
                    throw new NoSuchAlgorithmException
                        ("Invalid HMACOutputLength: " + l);
                }
                // at least 80 bits and at least half of the hash output
                int minimum = Math.max(80, digest.getDigestLength()*8/2);
                if ( l < minimum ) {
                    throw new NoSuchAlgorithmException
                        ("HMACOutputLength is less than " + minimum + ": " + l);
                }
                length = l/8;
            }
        }

        public String getURI() {
            return HMAC;
        }

        public void initSign(Key privateKey) throws InvalidKeyException {
            init(privateKey);
        }

        public void initVerify(Key publicKey) throws InvalidKeyException {
            init(publicKey);
        }

        /**
         * Data goes into the inner hash that init has already seeded with key_ipad. init resets
         * the digest, so updates made before initSign or initVerify are lost.
         */
        public void update(byte[] data) throws SignatureException {
            digest.update(data);
        }

        /**
         * Computes H(key_opad || H(key_ipad || data)). digest() resets the digest, so each sign or
         * verify needs a fresh init. A repeated call would hash without key_ipad.
         */
        public byte[] sign() throws SignatureException {
            byte[] value1 = digest.digest();

            digest.reset();
            digest.update(key_opad);
            digest.update(value1);

            byte[] value2 = digest.digest();
            // The full 20 bytes are returned when no length was set or the length is not shorter;
            // otherwise only the leading bytes are kept, e.g. 12 of 20.
            if (length <= 0 || value2.length <= length) return value2;

            // truncated HMAC
            byte[] value3 = new byte[length];
            System.arraycopy(value2,0,value3,0,length);
            return value3;
        }

        public boolean verify(byte[] value) throws SignatureException {
            // Recomputes the value. isEqual is false on differing lengths, so a given value must
            // have the configured length.
            return MessageDigest.isEqual(value,sign());
        }

        public Element createElement(Document doc, IndentConfig iconf) {
            Element elem = super.createElement(doc, iconf);
            // HMACOutputLength, holding this.length in bits, is added only when a length was given.
            if (length > 0) {
                Element length = doc.createElementNS(
                                        XSignature.XMLDSIG_NAMESPACE,
                                        "HMACOutputLength");
                length.appendChild(
                        doc.createTextNode(Integer.toString(this.length*8)));
                DOMUtil.addIndent(elem, iconf, 3);
                elem.appendChild(length);
                DOMUtil.addIndent(elem, iconf, 2);
            }
            return elem;
        }

        // private
        // init function for calculation of HMAC
        //
        private void init(Key key) {
            // Builds the B = 64 byte HMAC key block. A longer key is hashed to 20 bytes first and
            // a shorter one is zero-padded, e.g. a 10-byte key leaves bytes 10 to 63 zero. Only
            // key_opad is kept for sign; key_ipad goes straight into the digest.
            byte[] key0 = key.getEncoded();
            byte[] key1 = new byte[B];

            if ( key0.length > B ) {
                digest.reset();
                key0 = digest.digest(key0);
                // Now len(k0) = L
            }

            System.arraycopy(key0,0,key1,0,key0.length);
            // Now len(k1) = B; where k1 consists of the original key and zeros.

            for ( int i=key0.length; i<B; i++ ) {
                // The right most (B-L) bytes of key1 are zeros.
                key1[i] = (byte)0;
            }

            byte[] key_ipad = new byte[B];
            key_opad = new byte[B];

            for ( int i=0; i<B; i++ ) {
                key_ipad[i] = (byte)(key1[i] ^ (byte)0x36);
                    // Now key_ipad = (key1 ^ ipad).
                key_opad[i] = (byte)(key1[i] ^ (byte)0x5c);
                    // Now key_opad = (key1 ^ opad).
            }

            digest.reset();
            digest.update(key_ipad);
            // Now digest = h(key_ipad)
        }

        private byte[] key_opad; // temporary storage
    }

}
