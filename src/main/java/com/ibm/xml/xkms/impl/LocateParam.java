package com.ibm.xml.xkms.impl;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.xkms.XkmsLocateParam;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Internal class of XKMS implementation.
 * An implementation of the {@link XkmsLocateParam XkmsLocateParam} interface,
 * used when sending a <code>Locate</code> request.
 * All methods in this class are provided for the accessors to the internal instance
 * variables.
 *
 * @see XkmsLocateParam
 */
class LocateParam implements XkmsLocateParam{
    String transactionId = null;
    Element keyInfo      = null;
    /**
     * Null until the first addRespond; it then holds the requested response item names in
     * insertion order.
     */
    Vector responds      = null; // <String>
    String serviceURI    = null;
    String actionURI     = null;
    Properties props     = null;

    //-------------------------------------------------------------------------
    // Accessors to Private Instance Variables
    //-------------------------------------------------------------------------

    public String getTransactionID(){ return transactionId; }
    public void setTransactionID(String tid){ transactionId = tid; }

    public Element getKeyInfo(){ return keyInfo; }

    public void setKeyInfo(Element keyInfo){
        this.keyInfo = keyInfo;
    }

    public void setKeyInfo(KeyInfo keyInfo){
        // The KeyInfo object is rendered into a fresh document of its own, so the stored element
        // is not tied to any caller's document.
        this.keyInfo = keyInfo.getKeyInfoElement(DOMUtil.newDocument());
    }

    /**
     * Returns the live Vector, not a copy, or null if nothing was ever added.
     */
    public List getResponds(){ return responds; }

    public void addRespond(String type){
        if(responds == null){
            responds = new Vector();
        }
        responds.addElement(type);
    }

    public void clearResponds(){
        // Leaves responds null if it was never created, so getResponds can still return null after
        // clearing.
        if(responds != null) responds.removeAllElements();
    }

    public String getProperty(String key){
        if(props == null) return null;
        return props.getProperty(key);
    }

    /**
     * Synchronized so that two concurrent first calls cannot each create a Properties object;
     * returns the previous value for key, or null.
     */
    public synchronized String setProperty(String key, String value){
        if(props == null) props = new Properties();
        return (String)props.setProperty(key, value);
    }

    // Converts this object into a DOM element
    protected Element toDOM(){
        Document doc = DOMUtil.newDocument();
        Element locate =
            doc.createElementNS(Helpers.XKMS_NS, "Locate");
        // The default namespace is declared explicitly, so the serialized Locate element and its
        // unprefixed children are bound to XKMS.
        locate.setAttributeNS(Helpers.XMLNS_NS, "xmlns", Helpers.XKMS_NS);
        DOMUtil.appendText(locate, "\n  ");

        if(transactionId != null){
            Element tid =
                doc.createElementNS(Helpers.XKMS_NS, "TransactionID");
            tid.appendChild(doc.createTextNode(transactionId));
            locate.appendChild(tid);
            DOMUtil.appendText(locate, "\n  ");
        }

        // Query
        Element query =
            doc.createElementNS(Helpers.XKMS_NS, "Query");
        // It is assumed that this KeyInfo is a KeyInfo element of XMLSignature.
        Element ki = (Element)doc.importNode(keyInfo, true);
        Helpers.addNamespaceDecl(ki, Helpers.DSIG_NS);
        DOMUtil.appendText(query, "\n");
        query.appendChild(ki);
        DOMUtil.appendText(query, "\n  ");
        locate.appendChild(query);

        DOMUtil.appendText(locate, "\n  ");

        // Respond
        Element respond =
            doc.createElementNS(Helpers.XKMS_NS, "Respond");
        // Respond is appended in every case, as an empty element when no items were added.
        if(responds != null){
            // Locking the Vector blocks its synchronized methods, so addRespond or clearResponds
            // on another thread cannot change the size while the loop runs.
            synchronized(responds){
                for(int i = 0; i < responds.size(); i++){
                    Element str = doc.createElementNS(Helpers.XKMS_NS, "string");
                    str.appendChild(doc.createTextNode((String)responds.get(i)));
                    DOMUtil.appendText(respond, "\n    ");
                    respond.appendChild(str);
                }
                DOMUtil.appendText(respond, "\n  ");
            }
        }
        locate.appendChild(respond);

        DOMUtil.appendText(locate, "\n");
        return locate;
    }

    // Sets some of parameters of a <code>Locate</code> message to
    // an XkmsLocateParam instance.
    static void fromDOM(XkmsLocateParam param, Element locate)
    throws MessageStructureException{
        // transactionId and responds are reset even if the element is then rejected, so values
        // from an earlier use of param do not survive; the key info is not reset and is replaced
        // only when a Query is present.
        param.setTransactionID(null);
        param.clearResponds();
        Helpers.checkElementType(locate, "Locate");
        for(Node child = DOMUtil.getFirstChild2(locate);
            child != null; child = DOMUtil.getNextSibling2(child)){
            if(Helpers.isElement(child, "TransactionID")){
                param.setTransactionID(DOMUtil.getStringValue(child));
            }
            else if(Helpers.isElement(child, "Query")){
                // Only the first child element of Query is examined, and it must be an
                // XML-Signature KeyInfo, otherwise the whole parse fails.
                Element ki = DOMUtil.getFirstChildElement(child);
                if(ki == null ||
                   !Helpers.DSIG_NS.equals(ki.getNamespaceURI()) ||
                   !ki.getLocalName().equals("KeyInfo")){
                    throw new MessageStructureException(
                        "KeyInfo is required: " + (ki == null ? "(null)" : ki.getNodeName())
                    );
                }
                param.setKeyInfo(ki);
            }
            else if(Helpers.isElement(child, "Respond")){
                for(Node str = DOMUtil.getFirstChild2(child);
                    str != null; str = DOMUtil.getNextSibling2(str)){
                    // Only XKMS string children are counted; other nodes inside Respond are
                    // ignored.
                    if(Helpers.isElement(str, "string")){
                        param.addRespond(DOMUtil.getStringValue(str));
                    }
                }
            }
            else{
                // Non-element nodes such as indentation text are skipped silently; only unknown
                // elements print a warning.
                if(child.getNodeType() == Node.ELEMENT_NODE){
                    System.err.println("Warning: Unknown Locate parameter: " + child.getNodeName());
                }
            }
        }
    }
}
