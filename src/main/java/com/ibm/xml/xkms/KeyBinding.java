/*
 * Holds an XKMS key binding: transaction ID, assertion status, key IDs, the KeyInfo element, pass
 * phrase, process info, validity interval and key-usage flags. It is a plain holder whose setters
 * overwrite fields without checks. Status codes index the name table used by getStatusName and
 * toString.
 */
package com.ibm.xml.xkms;

import com.ibm.xml.dsig.KeyInfo;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class KeyBinding {

    private final static String XKMS_NS = "http://www.xkms.org/schema/xkms-2001-01-20";

    String transactionId = null;
    /**
     * This has no initializer, so it starts at 0, which is ASSERTION_VALID, until setStatus is
     * called.
     */
    int status;
    Vector keyIds = null;
    Element keyInfo = null;
    String passPhrase = null;
    String processInfo = null;
    Date notBefore = null;
    Date notAfter = null;
    /**
     * This is a bit set built from the USAGE_ constants, and 0 means no usage is set.
     */
    int usageFlags = 0;


    public static final int ASSERTION_VALID  = 0x0;
    public static final int ASSERTION_INVALID = 0x1;
    public static final int ASSERTION_INDETERMINATE = 0x2;

    /**
     * Positions match the ASSERTION_ codes 0, 1 and 2, so the order must stay aligned with those
     * constants.
     */
    private static String[] ASSERTION_NAMES = {
        "Valid",
        "Invalid",
        "Indeterminate"
    };

    /**
     * The values are the distinct bits 1, 2 and 4, so they can be OR-ed together; for example,
     * encryption plus signature gives 3.
     */
    public static final int USAGE_ENCRYPTION = 0x1;
    public static final int USAGE_SIGNATURE = 0x1 << 1;
    public static final int USAGE_EXCHANGE = 0x1 << 2;


    public void setTransactionID(String tid) {
        transactionId = tid;
    }

    public String getTransactionID() {
        return transactionId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusName() {
        // A status outside 0 to 2, for example 5, throws ArrayIndexOutOfBoundsException, and
        // toString fails the same way.
        return ASSERTION_NAMES[status];
    }

    public void addKeyID(String id) {
        // The Vector is created on the first add, and duplicate IDs are kept.
        if (keyIds == null)
            keyIds = new Vector();
        keyIds.addElement(id);
    }

    public void clearKeyID() {
        // Clearing keeps the Vector, so afterwards getKeyID returns an empty list rather than
        // null.
        if (keyIds != null)
            keyIds.removeAllElements();
    }

    public List getKeyID() {
        // This returns null if no ID was ever added; otherwise it returns the internal Vector
        // itself, so changes to it affect this binding.
        return keyIds;
    }

    public void setKeyInfo(Element keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * Converts the given KeyInfo into a KeyInfo element of a new document
     * and stores that element.
     */
    public void setKeyInfo(KeyInfo keyInfo) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is turned on so the builder creates namespace-aware documents.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        }catch (ParserConfigurationException pce) {
            pce.printStackTrace();
            // If no builder can be made, the previous keyInfo value is left unchanged.
            return;
        }
        // Each call builds the element in a new, empty document of its own.
        this.keyInfo = keyInfo.getKeyInfoElement(builder.newDocument());
    }

    public Element getKeyInfo() {
        return keyInfo;
    }

    public void setPassPhrase(String phrase) {
        passPhrase = phrase;
    }

    public String getPassPhrase() {
        return passPhrase;
    }

    public void setProcessInfo(String info) {
        processInfo = info;
    }

    public String getProcessInfo() {
        return processInfo;
    }

    public void setValidityIntervalNotBefore(Date date) {
        notBefore = date;
    }

    public Date getValidityIntervalNotBefore() {
        return notBefore;
    }

    public void setValidityIntervalNotAfter(Date date) {
        notAfter = date;
    }

    public Date getValidityIntervalNotAfter() {
        return notAfter;
    }

    /**
     * Binary flags of USAGE_ENCRYPTION, USAGE_SIGNATURE, and
     * USAGE_EXCHANGE are available.
     */
    public void setKeyUsage(int flags) {
        usageFlags = flags;
    }

    public int getKeyUsage() {
        return usageFlags;
    }

    public String toString() {
        // Only the status, validity dates and usage flags are shown; the pass phrase and key IDs
        // are left out.
        return getClass().getName() + "[" +
            "status=" + getStatusName() +
            ";notbefore=" + getValidityIntervalNotBefore() +
            ";notafter=" + getValidityIntervalNotAfter() +
            ";keyusage=" + getKeyUsage() +
            "]";

    }
}
