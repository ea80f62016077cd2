package com.ibm.xml.xkms.impl;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.TemplateGenerator;
import com.ibm.xml.dsig.Validity;
import com.ibm.xml.dsig.XSignatureException;
import com.ibm.xml.dsig.util.AdHocIDResolver;
import com.ibm.xml.dsig.util.Base64;
import com.ibm.xml.dsig.util.SimpleKey;
import com.ibm.xml.xkms.AuthInfo;
import com.ibm.xml.xkms.KeyBinding;
import com.ibm.xml.xkms.XkmsException;
import com.ibm.xml.xkms.XkmsRegisterParam;

import java.io.StringReader;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class RegisterParam implements XkmsRegisterParam {

    KeyBinding  prototype      = null;
    AuthInfo    authInfo       = null;
    Vector      responds       = new Vector();
   	String      serviceURI     = null;
   	String      actionURI      = null;
    /**
     * Pass phrases are stored after Helpers.processPassPhrase, so the getters return the processed
     * form, not the caller's text.
     */
    String      authPassPhrase = null;
    String      revocationPassPhrase = null;
    String      recoveryPassPhrase   = null;
    PrivateKey  privateKey     = null;
    SimpleKey   secretKey      = null;
    X509Certificate cert = null;
	
	/**
	 * Created on the first setProperty; until then getProperty returns null for every key.
	 */
	Properties props = null;
	
    /**
     * Set by fromDOM when any signature fails to verify; fromDOM never clears it.
     */
    XkmsException verifyException = null;


    public KeyBinding getPrototype() {
        return prototype;
    }
    public void setPrototype(KeyBinding prototype) {
        this.prototype = prototype;
    }
    public AuthInfo getAuthInfo() {
        return authInfo;
    }
    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }
    public List getResponds() {
        return responds;
    }
    /**
     * Recreates the list if it is null; duplicate values are kept.
     */
    public void addRespond(String type) {
        if(responds == null) {
            responds = new Vector();
        }
        responds.addElement(type);
    }
    public void clearResponds() {
        if(responds != null) {
            responds.removeAllElements();
        }
    }
    public String getAuthPassPhrase() {
        return authPassPhrase;
    }
    public void setAuthPassPhrase(String authPassPhrase) {
        this.authPassPhrase = Helpers.processPassPhrase( authPassPhrase );
    }


   	public String getRevocationPassPhrase() {
      	return this.revocationPassPhrase;
   	}
   	public void setRevocationPassPhrase(String revocationPassPhrase) {
      	this.revocationPassPhrase = Helpers.processPassPhrase( revocationPassPhrase );
   	}
   	public String getRecoveryPassPhrase() {
      	return this.recoveryPassPhrase;
   	}
   	public void setRecoveryPassPhrase(String recoveryPassPhrase) {
      	this.recoveryPassPhrase = Helpers.processPassPhrase( recoveryPassPhrase );
   	}
   	public PrivateKey getPrivateKey() {
      	return this.privateKey;
   	}
   	public void setPrivateKey(PrivateKey privateKey) {
      	this.privateKey = privateKey;
   	}
   	public SimpleKey getSecretKey() {
      	return this.secretKey;
   	}
   	public void setSecretKey(SimpleKey secretKey) {
      	this.secretKey = secretKey;
   	}
   	public X509Certificate getCertificate() {
      	return this.cert;
   	}
   	public void setCertificate(X509Certificate cert) {
      	this.cert = cert;
   	}

	
	public String getProperty(String key) {
		if(props == null) {
			return null; 
		}
		return props.getProperty(key);
	}
	/**
	 * Returns the previous value for the key, or null if there was none.
	 */
	public synchronized String setProperty(String key, String value){
		if(props == null) {
			props = new Properties();
		}
		return (String)props.setProperty(key,value);
	}

   	public XkmsException getVerifyException() {
      	return this.verifyException;
   	}
   	public void setVerifyException(XkmsException verifyException) {
      	this.verifyException = verifyException;
   	}


    /**
     * Builds a new document on each call. The Prototype gets Id "keybinding", which each signature
     * reference "#keybinding" below points to, so the two must change together. Signing failures
     * are printed, not thrown, so the returned element may hold an unsigned signature template.
     */
    protected Element toDOM() {

        Element register  = null;
        Document doc = DOMUtil.newDocument();
    
        register  = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "Register");
        register.setAttributeNS(
            "http://www.w3.org/2000/xmlns/", "xmlns", "http://www.xkms.org/schema/xkms-2001-01-20"
        );
        
        DOMUtil.appendText(register, "\n  ");
        Element prototype = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "Prototype");
        prototype.setAttribute("Id", "keybinding");
        Helpers.constructKeyBindingTreeOn( this.prototype, prototype );
        DOMUtil.appendText(prototype, "\n  ");
        register.appendChild(prototype);

        DOMUtil.appendText(register, "\n  ");
        Element authInfo = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "AuthInfo");
        Helpers.constructAuthInfoTreeOn( this.authInfo, authInfo );
        DOMUtil.appendText(authInfo, "\n  ");
        register.appendChild(authInfo);
        
        DOMUtil.appendText(register, "\n  ");
        Element respond = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "Respond");
        synchronized(responds) {
            for(int i=0; i < responds.size(); i++) {
            	
	        	Element str = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "string");
                str.appendChild(doc.createTextNode((String)responds.get(i)));
                DOMUtil.appendText(respond, "\n    ");
                respond.appendChild(str);
            }
            DOMUtil.appendText(respond, "\n  ");
        }
        register.appendChild(respond);

        DOMUtil.appendText(register, "\n");
        
        doc.appendChild(register);

        // With both auth and revocation pass phrases set, a PassPhrase value is added to Prototype
        // before signing, so the KeyBindingAuth signature covers it. It is hmacSha1 of the
        // revocation pass phrase bytes with argument 2, then hmacSha1 of that result with argument
        // 3, Base64-encoded.
        if( authPassPhrase != null && revocationPassPhrase != null) {
            byte[] secondData = Helpers.hmacSha1((revocationPassPhrase ).getBytes(), 2);
            byte[] macResult = Helpers.hmacSha1(secondData,3);
			String base64Result = Base64.encode(macResult);
			Element passPhraseElement = DOMUtil.createTextElementNS(
			doc, "http://www.xkms.org/schema/xkms-2001-01-20", "PassPhrase", base64Result);
			prototype.appendChild(passPhraseElement);
			DOMUtil.appendText(prototype, "\n  ");				
        }    	
		
        try {
			// Serializing and reparsing means signing runs on a freshly parsed tree; the element
			// references are fetched again below because the old ones belong to the discarded
			// document. If parsing fails, the trace is printed and the original document is kept.
			String str = DOMUtil.serializeElement(register);
			doc = DOMUtil.newDocumentBuilder().parse(new InputSource(new StringReader( str )));
        }catch( Exception e2 ) {
           e2.printStackTrace();
        }
        
        register       = doc.getDocumentElement();
        prototype      = DOMUtil.getFirstChildElementNamed(register, "Prototype");
        authInfo       = DOMUtil.getFirstChildElementNamed(register, "AuthInfo");
        Element sigElement;
        // An auth pass phrase takes priority: the request is signed with an HMAC over the
        // Prototype, and no revocation or recovery pass phrase is then sent as PassPhraseAuth.
        if(authPassPhrase != null) {
            System.out.println("Register: Signing request in <KeyBindingAuth> element");
            TemplateGenerator templGen = new TemplateGenerator(doc,
                    "http://www.w3.org/2000/09/xmldsig#sha1",
                    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                    "http://www.w3.org/2000/09/xmldsig#hmac-sha1");

            templGen.addReference(templGen.createReference("#keybinding"));
            sigElement = templGen.getSignatureElement();
            // The signature goes into the first child element of AuthInfo, which must exist for
            // this to work.
            Element authWhateverInfoElement = DOMUtil.getFirstChildElement(authInfo);
            Element keyBindingAuthElement = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "KeyBindingAuth");
            keyBindingAuthElement.appendChild(sigElement);
			authWhateverInfoElement.appendChild(keyBindingAuthElement);

            // HMAC key derived from the authentication pass phrase
            byte[] keyData = Helpers.hmacSha1(authPassPhrase.getBytes(), 1);
            SignatureContext sigContext = new SignatureContext();
            // Lets the signer resolve "#keybinding" through the Id attribute in this document.
            sigContext.setIDResolver(new AdHocIDResolver(doc));
        try {
           sigContext.sign(sigElement, new SimpleKey(keyData));
        }catch( Exception e2 ) {
           e2.printStackTrace();
        }
			
		}
		else if(revocationPassPhrase != null || recoveryPassPhrase != null) {
           	byte[] macResult = null;
           	if(revocationPassPhrase != null) {				
           		macResult = Helpers.hmacSha1((revocationPassPhrase).getBytes(), 2);
           	}
		   	else if(recoveryPassPhrase != null) {
				macResult = Helpers.hmacSha1((recoveryPassPhrase).getBytes(), 1);
         	}
			String base64Result = Base64.encode(macResult);		
			Element passPhraseAuthElement = DOMUtil.createTextElementNS(
			doc, "http://www.xkms.org/schema/xkms-2001-01-20", "PassPhraseAuth", base64Result);			
			Element authUserInfoElement = DOMUtil.getFirstChildElement(authInfo);
			authUserInfoElement.appendChild(passPhraseAuthElement);
			DOMUtil.appendText(authUserInfoElement,"\n    ");
		}
		
        // Proof of possession does not depend on the branches above and may be added as well. cert
        // must be set whenever privateKey is, since its public key and certificate fill the
        // KeyInfo inserted before signing.
        if( privateKey != null ) {
            System.out.println("Register: Signing request in <ProofOfPossession> element");

	    	TemplateGenerator templGen = new TemplateGenerator(doc,
            	"http://www.w3.org/2000/09/xmldsig#sha1",
            	"http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
            	"http://www.w3.org/2000/09/xmldsig#rsa-sha1");
	    
            templGen.addReference(templGen.createReference("#keybinding"));
            sigElement = templGen.getSignatureElement();
            Element authUserInfoElement = DOMUtil.getFirstChildElement(authInfo);
            Element proofOfPossessionElement = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "ProofOfPossession");
            proofOfPossessionElement.appendChild(sigElement);
            authUserInfoElement.appendChild(proofOfPossessionElement);
            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setKeyValue(cert.getPublicKey());
            KeyInfo.X509Data x5data = new KeyInfo.X509Data();
            x5data.setCertificate(cert);
            x5data.setParameters(cert,true,true,true);
            keyInfo.setX509Data(new KeyInfo.X509Data[]{ x5data });
            SignatureContext sigContext = new SignatureContext();
            sigContext.setIDResolver(new AdHocIDResolver(doc));
            try{
				keyInfo.insertTo(sigElement);
	           	sigContext.sign(sigElement, this.privateKey);
            }catch( Exception e2 ) {
               e2.printStackTrace();
            }
		}

        return register;
    }
    
    /**
     * Responds are cleared first so the result holds only this message's values; the other fields
     * are overwritten only when the matching child is present.
     */
    static void fromDOM(XkmsRegisterParam param, Element register)
    throws MessageStructureException, ParseException, XSignatureException {

        param.clearResponds();        
        Helpers.checkElementType(register, "Register");

		String verifyErrMes = "";
		Document doc = register.getOwnerDocument();
		Element signature;
		Element	keyInfoElement;
		        SignatureContext sigContext = new SignatureContext();
        sigContext.setIDResolver(new AdHocIDResolver(doc));

        // Searches the whole owner document, not just register, for XML signature elements and
        // verifies each in document order with one shared context.
        NodeList nodeList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        for (int i=0; i<nodeList.getLength(); i++) {
         	signature = (Element) nodeList.item(i);
         	String parent = signature.getParentNode().getLocalName();
			keyInfoElement = KeyInfo.searchForKeyInfo( signature );
			Key key = null;
			// without a KeyInfo the signature is an HMAC keyed by the configured auth pass phrase
			if ( keyInfoElement == null) {
		 		String tmpAuthPass = XkmsProperty.getInstance().getString("com.ibm.xml.xkms.passphrase.auth");
				String authPass = Helpers.processPassPhrase( tmpAuthPass );
				key = new SimpleKey(Helpers.hmacSha1(authPass.getBytes(), 1));
			}else {
				KeyInfo keyInfo = new KeyInfo(keyInfoElement);
				key = keyInfo.getKeyValue();
			}
				
			Validity validity = sigContext.verify(signature, key);
        	// A failed check is logged with per-reference messages and appended to verifyErrMes;
        	// processing continues with the next signature.
        	if(!validity.getCoreValidity()) {
           		System.err.println("Register: Signature in <" + parent + "> element is invalid");
            	System.err.println("Register: SignedInfoMessage: " + validity.getSignedInfoMessage());
            	for(int j=0; j < validity.getNumberOfReferences(); j++) {
            		System.err.println("Register: ReferenceMessage #" + j + ": " + validity.getReferenceMessage(j));
            	}
            	System.err.println();
				verifyErrMes = verifyErrMes + "Register: Signature in " + parent + " element is invalid\n";
			} else {
				System.err.println("Register: Signature in <" + parent + "> element verified");
        	}
	    }
	    // Only a non-empty message sets the exception; nothing is thrown here, so callers must
	    // check getVerifyException.
	    if(!verifyErrMes.equals("")) {
	    	param.setVerifyException( new XkmsException( verifyErrMes ) );
	    }
                

        Element authInfo;
        for(
            Node child2 = DOMUtil.getFirstChild2(register);
            child2 != null;
            child2 = DOMUtil.getNextSibling2(child2)
        ) {
           	if(Helpers.isElement(child2, "Prototype")) {
                param.setPrototype(
                    Helpers.parseKeyBinding((Element)child2));
            }
           	else if(Helpers.isElement(child2, "AuthInfo")) {
            	authInfo = DOMUtil.getFirstChildElement(child2);
         		param.setAuthInfo(Helpers.parseAuthInfo(authInfo));
           	}
           	else if(Helpers.isElement(child2, "Respond")) {
                for(
                    Node str = DOMUtil.getFirstChild2(child2);
                    str != null;
                    str = DOMUtil.getNextSibling2(str)
                ) {
                    // Only string elements are read; other nodes inside Respond are skipped.
                    if(Helpers.isElement(str, "string")) {
                        param.addRespond( DOMUtil.getStringValue(str) );
                    }
                }
            }
            else {
                // Unknown elements only cause a warning; text and other non-element nodes are
                // ignored.
                if(child2.getNodeType() == Node.ELEMENT_NODE) {
                    System.err.println(
                        "Warning: Unknown Register parameter: "
                      + child2.getNodeName()
                    );
                }
            }
        }
    }
}
