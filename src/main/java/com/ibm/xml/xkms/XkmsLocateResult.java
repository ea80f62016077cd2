/*
 * Result of a locate request: its transaction ID and the KeyInfo elements that were found.
 */
package com.ibm.xml.xkms;

import java.util.Collection;

public interface XkmsLocateResult extends XkmsResult {
    public String getTransactionID();
    public Collection getKeyInfoElements();
}
