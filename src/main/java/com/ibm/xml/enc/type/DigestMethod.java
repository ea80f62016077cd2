/*
 * Keeps the Algorithm attribute of a ds:DigestMethod parameter; isOfType checks the XML Signature
 * namespace and local name so a caller can recognize the element first.
 */
package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * A <code>DigestMethod</code> is the ds:DigestMethod parameter of an encryption method.
 * 
 */
public class DigestMethod {

	private String fAlgorithm;

	public DigestMethod(Element element) {
		fAlgorithm = element.getAttribute("Algorithm");
	}

	public static boolean isOfType(Element element) {
		return "http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI())
				&& "DigestMethod".equals(element.getLocalName());
	}

	public String getAlgorithm() {
		return fAlgorithm;
	}

}
