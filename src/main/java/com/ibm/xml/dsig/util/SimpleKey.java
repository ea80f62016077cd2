package com.ibm.xml.dsig.util;

import java.security.Key;

/**
 * A secret key that is just its bytes, such as an HMAC key.
 */
public class SimpleKey implements Key {
    private byte[] key;

    public SimpleKey(byte[] key) {
        // The array is held, not copied, so later changes by the caller show in the key.
        this.key = key;
    }

    public String getAlgorithm() {
        return "RAW";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        // Returns the held array itself.
        return key;
    }
}
