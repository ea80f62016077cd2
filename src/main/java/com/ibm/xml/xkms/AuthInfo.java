package com.ibm.xml.xkms;

import org.w3c.dom.Element;

/**
 * AuthInfo is an abstract class which provides authentication information
 * for XKMS operations.
 */
public abstract class AuthInfo {

    static final String XKMS_NS = "http://www.xkms.org/schema/xkms-2001-01-20";

    /**
     * All three values stay null until set, and toString then prints "null" for them.
     */
    Element proofOfPossession = null;
    Element keyBindingAuth = null;
    /**
     * Held as a plain string rather than an Element, unlike the other two.
     */
    String passPhraseAuth = null;

    /**
     * Sets the ProofOfPossession element.
     */
    public void setProofOfPossession(Element elem) {
        proofOfPossession = elem;
    }

    /**
     * If a ProofOfPossession element was set, it is retuned.
     */
    public Element getProofOfPossession() {
        return proofOfPossession;
    }

    /**
     * Sets the KeyBindingAuth element.
     */
    public void setKeyBindingAuth(Element elem) {
        keyBindingAuth = elem;
    }

    /**
     * If a KeyBindingAuth elment was set, it is returned.
     */
    public Element getKeyBindingAuth() {
        return keyBindingAuth;
    }


    /**
     * Sets the PassPhraseAuth element.
     */
    public void setPassPhraseAuth(String pass) {
        passPhraseAuth = pass;
    }

    /**
     * If a PassPhraseAuth element was set, it is returned.
     */
    public String getPassPhraseAuth() {
        return passPhraseAuth;
    }

    /**
     * Elements are printed with their own toString, so the output depends on the DOM
     * implementation.
     */
    public String toString() {
        return getClass().getName() + "[" +
            "proofofpossession=" + getProofOfPossession() +
            ";keybindingauth=" + getKeyBindingAuth() +
            ";passphraseauth=" + getPassPhraseAuth() +
            "]";
    }

}
