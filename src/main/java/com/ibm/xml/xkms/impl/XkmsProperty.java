/*
 * Reads the ibm_xkms_server resource bundle through one lazily created shared instance, whose
 * synchronized accessor keeps concurrent first calls from building two. It exposes the type entry
 * on its own and copies every other entry into an XkmsParam.
 */
package com.ibm.xml.xkms.impl;

import com.ibm.xml.xkms.XkmsParam;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *	XKMS Property 読み込みクラス
 *
 *
 */
class XkmsProperty {
    // Synchronized singleton accessor.
    static XkmsProperty instance = null;
    static synchronized XkmsProperty getInstance() {
        if (instance == null) instance = new XkmsProperty();
        return instance;
    }

    private ResourceBundle props = null;
    private XkmsProperty() {
        try {
            props = ResourceBundle.getBundle("ibm_xkms_server");
        } catch (MissingResourceException mre) {
            // A missing bundle leaves instance null, so each later getInstance call retries the
            // load.
            throw new RuntimeException("Installation problem: ibm_xkms_server.properties is not found.");
        }
    }

    String getType() { return props.getString("com.ibm.xml.xkms.type"); }

    void copyAllProperties(XkmsParam param) {
	Enumeration keys = props.getKeys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    // The type entry is skipped, so only the other settings reach param.
	    if (key.equals("com.ibm.xml.xkms.type")) continue;
	    param.setProperty(key, props.getString(key));
	}
    }

    String getString(String key) { return props.getString(key); }
}
