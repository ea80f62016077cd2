/*
 * Result of a registration request: a list of answers, the private key as an object and as a
 * string, and the pass phrase.
 */
package com.ibm.xml.xkms;

import java.security.PrivateKey;
import java.util.List;

public interface XkmsRegisterResult extends XkmsResult {
    List getAnswers();
    PrivateKey getPrivateKey();
    String getPrivateString();
    String getPassPhrase();
}
