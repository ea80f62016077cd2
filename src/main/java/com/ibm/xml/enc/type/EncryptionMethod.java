package com.ibm.xml.enc.type;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An <code>EncryptionMethod</code> names an encryption algorithm, with the child elements of its
 * xenc:EncryptionMethod element as parameters.
 * 
 */
public class EncryptionMethod {

	private String fAlgorithm;
	private List fParameters = new ArrayList();

	/**
	 * Made this way, the method has no parameters.
	 */
	public EncryptionMethod(String algorithm) {
		fAlgorithm = algorithm;
	}

	public EncryptionMethod(Element element) {
		fAlgorithm = element.getAttribute("Algorithm");
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only element children are kept, in document order; text and comments between them
			// are dropped.
			if (n.getNodeType() == Node.ELEMENT_NODE) fParameters.add(n);
		}
	}

	public String getAlgorithm() {
		return fAlgorithm;
	}

	/**
	 * Returns the parameters as a list of elements.
	 */
	public List getParameters() {
		// The list itself is returned, so a caller's changes alter this method's parameters.
		return fParameters;
	}

}
