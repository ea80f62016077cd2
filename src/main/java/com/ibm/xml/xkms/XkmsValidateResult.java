/*
 * Result of a validate request: the list of key bindings returned.
 */
package com.ibm.xml.xkms;

import java.util.List;

public interface XkmsValidateResult extends XkmsResult {
    List getKeyBindings();
}
