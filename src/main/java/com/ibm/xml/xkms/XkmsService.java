package com.ibm.xml.xkms;

import com.ibm.xml.xkms.impl.XkmsProvider;

import java.security.NoSuchAlgorithmException;

/**
 * This class defines XKMS service for requesting service to XKMS
 * servers. Implementation classes should be inherited this abstract
 * class. An implementation is obtained through getInstance().
 */
public abstract class XkmsService {

    /**
     * This method provides a XkmsService object which satisfies
     * a specified algorithm name.
     *
     * @param algorithm the name of the required algorithm.
     *
     * @return a XkmsService object which satisfies the required
     *          algorithm.
     */
    public static XkmsService getInstance(String algorithm)
        throws NoSuchAlgorithmException {
        // Each call builds a new provider. No service instance is cached between calls.
        XkmsProvider provider = new XkmsProvider();
        // The algorithm name goes straight to the provider, which decides what
        // NoSuchAlgorithmException covers.
        return provider.createXkmsService(algorithm);
    }

    /**
     * Each operation is paired with a factory method that creates its parameter object.
     */
    public abstract XkmsLocateResult locate(XkmsLocateParam param);
    public abstract XkmsLocateParam createXkmsLocateParam();

    public abstract XkmsValidateResult validate(XkmsValidateParam param);
    public abstract XkmsValidateParam createXkmsValidateParam();

    public abstract XkmsRegisterResult register(XkmsRegisterParam param);
    public abstract XkmsRegisterParam createXkmsRegisterParam();
}
