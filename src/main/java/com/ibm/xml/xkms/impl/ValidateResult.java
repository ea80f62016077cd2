package com.ibm.xml.xkms.impl;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.xkms.KeyBinding;
import com.ibm.xml.xkms.XkmsValidateResult;

import java.text.ParseException;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ValidateResult implements XkmsValidateResult {
	int result = 0;
	Exception exception = null;
	Vector bindings = null;
  
    public void setResult(int newResult) {
    	result = newResult;
  	}
  	public int getResult() {
    	return result;
  	}
  
  public void addKeyBinding(KeyBinding binding) {
    if (bindings == null) {
      bindings = new Vector();
    }
    bindings.addElement(binding);
    }
  public List getKeyBindings() {
    	return bindings;
  }
      
  public void setException(Exception ex) {
    exception = ex;
  }
  public Exception getException() {
    return exception;
  }

  protected void fromDOM(Element resultElement) throws MessageStructureException, ParseException {
	// a SOAP fault yields result code 0
	if ("http://schemas.xmlsoap.org/soap/envelope/".equals(resultElement.getNamespaceURI()) && resultElement.getLocalName().equals("Fault")) {
		// No exception or fault text is stored here, and any bindings already added are kept.
		setResult(0);
		return;
	}
    // main part
    Helpers.checkElementType(resultElement, "ValidateResult");
    for (Node child = DOMUtil.getFirstChild2(resultElement); 
         child != null; child = DOMUtil.getNextSibling2(child)) {
      if (Helpers.isElement(child, "Result")) {
        setResult(Helpers.parseResultCode((Element)child));
      } else
      if (Helpers.isElement(child, "Answer")) {
        // Only children named KeyBinding are parsed and other nodes inside Answer are ignored;
        // each Answer element appends to the same list.
        for (Node bind = DOMUtil.getFirstChild2(child);
             bind != null; bind = DOMUtil.getNextSibling2(bind)) {
          if (Helpers.isElement(bind, "KeyBinding")) {
			KeyBinding binding =  Helpers.parseKeyBinding((Element)bind);
			addKeyBinding(binding);
		  }
        }
      }
    }
  }
  
  static Element toDOM(XkmsValidateResult result) {
  	// main part
    Document doc = DOMUtil.newDocument();
    Element validateResult = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "ValidateResult");
    validateResult.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.xkms.org/schema/xkms-2001-01-20");

    // <Result/>
    Element relement = DOMUtil.createTextElementNS(doc, 
    	"http://www.xkms.org/schema/xkms-2001-01-20", "Result", Helpers.getResultCodeString(result));
    validateResult.appendChild(relement);
    
    // <Answer/>
    List bindings = result.getKeyBindings();
    if (bindings != null && bindings.size() > 0) {
    	// <Answer> element is omitted if it's empty.
    	Element answer =  doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "Answer");
    	// Bindings are written in list order with no indentation text nodes between them.
    	for (int i = 0; i < bindings.size(); i++) {
    		KeyBinding bind = (KeyBinding)bindings.get(i);
    		Element kb = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "KeyBinding");
    		Helpers.constructKeyBindingTreeOn(bind, kb);
     		answer.appendChild(kb);
   		}
    	validateResult.appendChild(answer);
    }
    return validateResult;
  }
}
