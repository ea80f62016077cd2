/*
 * Holds the parameters of a registration request: a KeyBinding prototype, authentication info and
 * respond names. It also carries three separate pass phrases for authentication, revocation and
 * recovery, a private key and certificate, and a slot for an XkmsException from verification.
 */
package com.ibm.xml.xkms;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public interface XkmsRegisterParam extends XkmsParam {
    KeyBinding getPrototype();
    void setPrototype(KeyBinding binding);

    AuthInfo getAuthInfo();
    void setAuthInfo(AuthInfo info);

    List getResponds();
    void addRespond(String repond);
    void clearResponds();

    String getAuthPassPhrase();
    void setAuthPassPhrase(String phrase);

    String getRevocationPassPhrase();
    void setRevocationPassPhrase(String phrase);

    String getRecoveryPassPhrase();
    void setRecoveryPassPhrase(String phrase);

    PrivateKey getPrivateKey();
    void setPrivateKey(PrivateKey key);

    X509Certificate getCertificate();
    void setCertificate(X509Certificate cert);

    XkmsException getVerifyException();
    void setVerifyException(XkmsException ex);
}
