/*
 * Collects the outcome of checking a signature: the verifier records the SignatureValue result and
 * its message and adds one ReferenceValidity per reference, then setCoreValidity folds them
 * together, and the getters answer the Validity queries from that stored state.
 */
package com.ibm.xml.dsig;

import java.util.Vector;

/**
 * The Validity that XSignature fills in while verifying a signature in a DOM tree.
 */
class ValidityDOM implements Validity, XSignature.Verifier {
    private Vector references = new Vector();
    private String signedInfoMessage = null;
    private boolean signedInfoValidity = false;
    private boolean coreValidity = false;

    public void addReferenceValidity(ReferenceValidity rv) {
        references.addElement(rv);
    }

    public void setSignedInfoMessage(String m) {
        signedInfoMessage = m;
    }

    public void setSignedInfoValidity(boolean v) {
        signedInfoValidity = v;
    }

    /** Called after every reference has been added. */
    void setCoreValidity() {
        // Core validity is the AND of the SignedInfo result and every reference's validity; with
        // no references it is the SignedInfo result alone, and before this runs getCoreValidity
        // returns false.
        coreValidity = signedInfoValidity;
        for (int i = 0; i < references.size(); i++)
            coreValidity &= ((ReferenceValidity) references.elementAt(i)).validity;
    }

    public boolean getCoreValidity() {
        return coreValidity;
    }

    public String getSignedInfoMessage() {
        return signedInfoMessage;
    }

    public int getNumberOfReferences() {
        return references.size();
    }

    public String getReferenceMessage(int index) {
        return ((ReferenceValidity) references.elementAt(index)).message;
    }
}
