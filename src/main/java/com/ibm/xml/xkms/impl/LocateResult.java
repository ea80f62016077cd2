package com.ibm.xml.xkms.impl;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.xkms.XkmsLocateResult;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class LocateResult
    implements XkmsLocateResult {

	String transactionId = null;
	int result = 0;
	/**
	 * Created lazily by addKeyInfo, so it stays null, and getKeyInfoElements returns null, until
	 * the first KeyInfo is added.
	 */
	Vector keyInfo = null;
	Exception exception = null;

	public void setTransactionID(String tid) {
	    this.transactionId = tid;
	}

	public String getTransactionID() {
	    return this.transactionId;
	}

	public void setResult(int newResult) {
	    this.result = newResult;
	}

	public int getResult() {
	    return this.result;
	}

	public void addKeyInfo(Element keyInfo) {
	    if (this.keyInfo == null)
		this.keyInfo = new Vector();
	    this.keyInfo.addElement(keyInfo);
	}

	public Collection getKeyInfoElements() {
	    return this.keyInfo;
	}

	public void setException(Exception ex) {
	    this.exception = ex;
	}

	public Exception getException() {
	    return this.exception;
	}

	protected void fromDOM(Element resultElement)
	    throws MessageStructureException {
	    // Check for SOAP errors
	    if ( "http://schemas.xmlsoap.org/soap/envelope/".equals(resultElement.getNamespaceURI()) &&
		 resultElement.getLocalName().equals("Fault") ) {
		// A SOAP Fault gives result code 0 with no other field set, and returns before the
		// LocateResult element-type check runs.
		setResult(0);
		return;
	    }
	    Helpers.checkElementType(resultElement, "LocateResult");
	    // Children other than TransactionID, Result and Answer are skipped, and a repeated
	    // TransactionID or Result overwrites the earlier value.
	    for (Node child = DOMUtil.getFirstChild2(resultElement);
		 child != null;
		 child = DOMUtil.getNextSibling2(child)) {
		if (Helpers.isElement(child, "TransactionID")) {
		    setTransactionID(DOMUtil.getStringValue(child));
		} else if (Helpers.isElement(child, "Result")) {
		    setResult(Helpers.parseResultCode((Element)child));
		} else if (Helpers.isElement(child, "Answer")) {
		    for (Node info = DOMUtil.getFirstChild2(child);
			 info != null;
			 info = DOMUtil.getNextSibling2(info)) {
			// Only element children named KeyInfo in the XML Signature namespace are kept, so text
			// and other elements inside Answer are ignored.
			if ( info.getNodeType() == Node.ELEMENT_NODE &&
			     "http://www.w3.org/2000/09/xmldsig#".equals(info.getNamespaceURI()) &&
			     info.getLocalName().equals("KeyInfo") )
			    addKeyInfo((Element)info);
		    }
		}
	    }
	}

	static Element toDOM(XkmsLocateResult result) {
	    Document doc = DOMUtil.newDocument();
	    Element locateResult = 
		doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "LocateResult");
	    locateResult.
		setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.xkms.org/schema/xkms-2001-01-20");
	    // These whitespace text nodes only indent the output: children sit two spaces in and each
	    // KeyInfo sits four.
	    DOMUtil.appendText(locateResult, "\n  ");
	    String tid = result.getTransactionID();
	    if (tid != null) {
		Element transaction =
		    DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20",
						"TransactionID", tid);
		locateResult.appendChild(transaction);
		DOMUtil.appendText(locateResult, "\n  ");
	    }
	    Element relement =
		DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20", "Result",
					    Helpers.getResultCodeString(result));
	    locateResult.appendChild(relement);
	    Collection col = result.getKeyInfoElements();
	    // Answer is left out both for a null collection, as from a result with no KeyInfo added,
	    // and for an empty one.
	    if ( col != null && col.size() > 0 ) {
		DOMUtil.appendText(locateResult, "\n  ");
		Element answer = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "Answer");
		Iterator iter = col.iterator();
		while (iter.hasNext()) {
		    Element ki = (Element)iter.next();
		    // A deep import copies each KeyInfo into the new document, because DOM will not append
		    // a node owned by another document.
		    Element myki = (Element)doc.importNode(ki, true);
		    Helpers.addNamespaceDecl(myki, "http://www.w3.org/2000/09/xmldsig#");
		    DOMUtil.appendText(answer, "\n    ");
		    answer.appendChild(myki);
		}
		locateResult.appendChild(answer);
	    }
	    DOMUtil.appendText(locateResult, "\n");
	    return locateResult;
	}

}
