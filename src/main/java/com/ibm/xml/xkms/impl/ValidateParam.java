package com.ibm.xml.xkms.impl;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.xkms.KeyBinding;
import com.ibm.xml.xkms.XkmsValidateParam;

import java.text.ParseException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ValidateParam implements XkmsValidateParam {
	String serviceURI = null;
	String actionURI = null;
	KeyBinding query = null;
	/**
	 * Created on the first addRespond; getResponds returns null until then, and clearResponds
	 * empties the list but keeps it.
	 */
	Vector responds = null;
	Properties props = null;

  public void setQuery(KeyBinding kbinding) {
    query = kbinding;
  }
  public KeyBinding getQuery() {
    return query;
  }
	
  public void addRespond(String type) {
    if (responds == null) {
      responds = new Vector();
    }
    responds.addElement(type);
  }
  public List getResponds() {
    return responds;
  }
  public void clearResponds() {
  	if (responds != null) {
  		responds.removeAllElements();
  	}
  }
		
  public String getProperty(String key) {
    if (props == null) {
      return null;
    }
    return props.getProperty(key);
  }
  /**
   * Creates the Properties on first use and returns the previous value for the key, or null if
   * there was none.
   */
  public synchronized String setProperty(String key, String value) {
    if (props == null) {
      props = new Properties();
    }
    return (String)props.setProperty(key, value);
  }
    
  protected Element toDOM() {
    Document doc = DOMUtil.newDocument();
    Element validate = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "Validate");
	validate.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.xkms.org/schema/xkms-2001-01-20");
	
	// <xkms:Query/>
	Element query = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "Query");
    KeyBinding binding = getQuery();
    Helpers.constructKeyBindingTreeOn(binding, query);
    // Query and Respond are always written, and Respond may have no string children.
    validate.appendChild(query);
    
	// <xkms:Respond/>
	Element respond = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "Respond");
    List responds = getResponds();
    if (responds != null) {
      // Locks the list's own monitor, the same one Vector's methods use, so an addRespond from
      // another thread cannot change the size during the loop.
      synchronized (responds) {
        for (int i = 0; i < responds.size(); i++) {
        	Element str = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "string");
          	str.appendChild(doc.createTextNode((String)responds.get(i)));
          	respond.appendChild(str);
        }
      }
    }
    validate.appendChild(respond);
    
    return validate;
  } // toDOM()
  
  static void fromDOM(XkmsValidateParam param, Element validate)
    throws MessageStructureException, ParseException {
    // Reset first so that a reused parameter object ends up holding only what this element
    // contains; a later Query overwrites an earlier one.
    param.setQuery(null);
    param.clearResponds();

    Helpers.checkElementType(validate, "Validate");
    for (Node child = DOMUtil.getFirstChild2(validate);
         child != null; child = DOMUtil.getNextSibling2(child)) {
      if (Helpers.isElement(child, "Query")) {
        KeyBinding bind = Helpers.parseKeyBinding((Element)child);
        param.setQuery(bind);
      } else
      if (Helpers.isElement(child, "Respond")) {
        for (Node str = DOMUtil.getFirstChild2(child);
             str != null; str = DOMUtil.getNextSibling2(str)) {
          if (Helpers.isElement(str, "string")) {
            param.addRespond(DOMUtil.getStringValue(str));
          }
        }
      } else {
		// Only unknown elements are reported; text and other non-element nodes are skipped
		// quietly.
		if (child.getNodeType() == Node.ELEMENT_NODE) {
        System.err.println("Warning: Unknown Locate parameter: "+child.getNodeName());
		}
      }
    }
  } // fromDOM()
}
