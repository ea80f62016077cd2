/*
 * Keeps the base64-decoded bytes of an xenc:OAEPparams parameter; isOfType checks the XML
 * Encryption namespace and local name so a caller can pick this element out of an encryption
 * method's parameters.
 */
package com.ibm.xml.enc.type;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.dsig.util.Base64;

import org.w3c.dom.Element;

/**
 * An <code>OAEPParams</code> is the xenc:OAEPparams parameter of an encryption method.
 * 
 */
public class OAEPParams {

	private byte[] fParameters;

	public OAEPParams(Element element) {
		fParameters = Base64.decode(DOMUtil.getStringValue(element));
	}

	public static boolean isOfType(Element element) {
		return "http://www.w3.org/2001/04/xmlenc#".equals(element.getNamespaceURI())
				&& "OAEPparams".equals(element.getLocalName());
	}

	public byte[] getParameters() {
		return fParameters;
	}

}
