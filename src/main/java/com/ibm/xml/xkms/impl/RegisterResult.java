package com.ibm.xml.xkms.impl;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.dsig.util.Base64;
import com.ibm.xml.xkms.KeyBinding;
import com.ibm.xml.xkms.XkmsRegisterResult;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class RegisterResult implements XkmsRegisterResult {
	int result = 0;
	Vector answers = null;
	String privateString = null; // needed only when fromDOM()
	String passPhrase = null;
	/**
	 * Set only by setPrivateKey or a successful decrypt; a failed decryption leaves it null and
	 * records no exception.
	 */
	PrivateKey privateKey = null;
	Exception exception = null;
  
  public void setResult(int newResult) {
    result = newResult;
  }
  public int getResult() {
    return result;
  }
  
  public void addAnswer(KeyBinding answer) {
    if (answers == null) {
      answers = new Vector();
    }
    answers.addElement(answer);
  }
  public List getAnswers() {
    return answers;
  }

  public void setPrivateString(String privateString) {
  	this.privateString = privateString;
  }
  public String getPrivateString() {
  	return this.privateString;
  }
  public void setPassPhrase(String passPhrase) {
  	// The stored value is what Helpers.processPassPhrase returns, not the raw argument, and both
  	// key derivations read this stored value.
  	this.passPhrase = Helpers.processPassPhrase(passPhrase);
  }
  public String getPassPhrase() {
  	return this.passPhrase;
  }

  public void setPrivateKey(PrivateKey privateKey) {
  	this.privateKey = privateKey;
  }
  public PrivateKey getPrivateKey() {
  	return this.privateKey;
  }
      
  public void setException(Exception ex) {
    exception = ex;
  }
  public Exception getException() {
    return exception;
  }

  protected void fromDOM(Element resultElement) throws MessageStructureException, ParseException {
	// a SOAP fault is reported as a failed result carrying the fault string
	if ("http://schemas.xmlsoap.org/soap/envelope/".equals(resultElement.getNamespaceURI()) && resultElement.getLocalName().equals("Fault")) {
		// The Fault branch returns before checkElementType, so a fault is not rejected as a wrong
		// element type; answers and private key are left as they were.
		setResult(4);
		// find <faultstring> element..
		Element faultString = DOMUtil.getFirstChildElementNamed(resultElement, "http://schemas.xmlsoap.org/soap/envelope/", "faultstring");
		setException(new Exception(DOMUtil.getStringValue(faultString)));
		return;
	}
    // main part
    Helpers.checkElementType(resultElement, "RegisterResult");
    // Children are handled in document order and unknown ones are skipped silently; a later Result
    // overwrites an earlier one, while each Answer adds to the same list.
    for (Node child = DOMUtil.getFirstChild2(resultElement); 
         child != null; child = DOMUtil.getNextSibling2(child)) {
      if (Helpers.isElement(child, "Result")) {
        setResult(Helpers.parseResultCode((Element)child));
      } else
      if (Helpers.isElement(child, "Answer")) {
        // Every child element of Answer goes to parseKeyBinding whatever its name; text nodes
        // between them are skipped.
        for (Element answer = DOMUtil.getFirstChildElement(child); 
             answer != null; answer = DOMUtil.getNextElement(answer)) {
          addAnswer(Helpers.parseKeyBinding(answer));
        }
      } else
      if (Helpers.isElement(child, "Private")) {
        String privateString = DOMUtil.getStringValue(child);
        setPrivateString(privateString);
        // Decryption happens here, so the pass phrase must already be set; if it is null, getBytes
        // throws inside decrypt, the exception is swallowed and the private key stays null.
        decrypt(getPassPhrase());
      }
    }
  }
  private void decrypt(String passPhrase) {
  	try {
		// derive the 3DES key from the pass phrase

		byte[] firstResult = Helpers.hmacSha1(passPhrase.getBytes(), 4);

		SecretKeyFactory skeyfac = 
			  SecretKeyFactory.getInstance("DESede");
		firstResult[0] ^= 4;
		byte[] secondResult = Helpers.hmacSha1(passPhrase.getBytes(), 
											   firstResult);
		// The key bytes are the second HMAC result followed by the first; DESedeKeySpec uses only
		// the first 24 bytes and throws if fewer are present.
		byte[] keyBytes = new byte[firstResult.length + secondResult.length];
		System.arraycopy(secondResult, 0, keyBytes, 0, secondResult.length);
		System.arraycopy(firstResult, 0, keyBytes, secondResult.length, 
						 firstResult.length);
		DESedeKeySpec deskeyspec = new DESedeKeySpec(keyBytes);
		SecretKey skey = skeyfac.generateSecret(deskeyspec);

  		// 1. base64 decode 
		byte[] privateBytes = Base64.decode(privateString);

  		// 2. decrypt
		Cipher cipher = Cipher.getInstance("DESede");
		// Naming only the algorithm leaves mode and padding to the provider's default, so
		// encryption and decryption must resolve to the same transformation.
		cipher.init(Cipher.DECRYPT_MODE, skey);
		byte[] clearBytes = cipher.doFinal(privateBytes);

		// 3. deserialize to RSAKeyPair
		String serElem = new String(clearBytes);
		// The cleartext bytes become a String in the platform default charset, matching the
		// getBytes call used when encrypting.
		Document privateDoc = 
			DOMUtil.newDocumentBuilder().parse(new InputSource(new StringReader(serElem)));
			  
		// take apart RSAKeyPair
		Element keyPair = DOMUtil.getFirstChildElement(privateDoc);
		// modulus
		Element modulus = 
			DOMUtil.getFirstChildElementNamed(keyPair, "http://www.w3.org/2000/09/xmldsig#", "Modulus");
		// Each value is taken from the element's first child node, so the base64 text must come
		// first; a missing element gives a NullPointerException, which the catch below absorbs.
		String modulusStr = DOMUtil.getFirstChild2(modulus).getNodeValue();
		// public exponent
		Element pubExp = 
			DOMUtil.getFirstChildElementNamed(keyPair, "PublicExponent");
		String pubExpStr = DOMUtil.getFirstChild2(pubExp).getNodeValue();
		// private exponent;
		Element privExp =
			DOMUtil.getFirstChildElementNamed(keyPair, "PrivateExponent");
		String privExpStr = DOMUtil.getFirstChild2(privExp).getNodeValue();
		// prime P
		Element p =
			DOMUtil.getFirstChildElementNamed(keyPair, "P");
		String pStr = DOMUtil.getFirstChild2(p).getNodeValue();
		// prime Q
		Element q = 
			DOMUtil.getFirstChildElementNamed(keyPair, "Q");
		String qStr = DOMUtil.getFirstChild2(q).getNodeValue();
		// construct PrivateKey; the CRT exponents and coefficient follow from d, P and Q
		BigInteger privExpInt = new BigInteger(Base64.decode(privExpStr));
		BigInteger pInt = new BigInteger(Base64.decode(pStr));
		BigInteger qInt = new BigInteger(Base64.decode(qStr));
		KeyFactory keyFac = KeyFactory.getInstance("RSA");
		RSAPrivateCrtKeySpec privKeySpec = 
			new RSAPrivateCrtKeySpec(new BigInteger(Base64.decode(modulusStr)), 
									 new BigInteger(Base64.decode(pubExpStr)),
									 privExpInt, 
									 pInt,
									 qInt, 
									 privExpInt.mod(pInt.subtract(BigInteger.ONE)), 
									 privExpInt.mod(qInt.subtract(BigInteger.ONE)),
									 qInt.modInverse(pInt));
		PrivateKey privKey = keyFac.generatePrivate(privKeySpec); 
		if (privKey != null) {
			setPrivateKey(privKey);
		}
  	} catch (Exception ex) {
  		// don't set privateKey
  	}
  }
  
  /**
   * Builds a standalone RegisterResult element in a fresh document, with newline-and-space text
   * nodes for indentation; a caller must import or adopt it before appending it to another
   * document.
   */
  static Element toDOM(XkmsRegisterResult result) {
    // main part
    Document doc = DOMUtil.newDocument();
    Element registerResult = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "RegisterResult");
	registerResult.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.xkms.org/schema/xkms-2001-01-20");

    // <Result>
	DOMUtil.appendText(registerResult, "\n  ");
    Element resultElement = DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20", "Result", Helpers.getResultCodeString(result));
    registerResult.appendChild(resultElement);
    
    // <xkms:Answer/>
    List list = result.getAnswers();
    // Answer is written only when at least one binding exists, and each KeyBinding is followed by
    // an indentation text node.
    if (list != null && list.size() > 0) {
		DOMUtil.appendText(registerResult, "\n  ");
    	
    	Element answers = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "Answer");
    	Iterator iter = list.iterator();
    	while (iter.hasNext()) {
    		KeyBinding answer = (KeyBinding)iter.next();
    		Element answerElement = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "KeyBinding");
    		
			Helpers.constructKeyBindingTreeOn(answer, answerElement);
			
    		answers.appendChild(answerElement);
    		
			DOMUtil.appendText(answers, "\n    ");
    	}
    	registerResult.appendChild(answers);
    }
    
    // <xkms:Private/>
    RSAPrivateCrtKey rsakey = (RSAPrivateCrtKey)result.getPrivateKey();
    if (rsakey != null) {
    	// <xkms:RSAKeyPair>
    	Element keyPair = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "RSAKeyPair");
    	keyPair.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.xkms.org/schema/xkms-2001-01-20");
    	// <dsig:Modulus>
    	Element modulus = DOMUtil.createTextElementNS(doc, "http://www.w3.org/2000/09/xmldsig#", "Modulus", Base64.encode(rsakey.getModulus().toByteArray()));
    	modulus.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.w3.org/2000/09/xmldsig#");
    	// <xkms:PublicExponent>
    	Element pubExp = DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20", "PublicExponent", Base64.encode(rsakey.getPublicExponent().toByteArray()));
    	// <xkms:PrivateExponent>
    	Element privExp = DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20", "PrivateExponent", Base64.encode(rsakey.getPrivateExponent().toByteArray()));
    	// <xkms:P>
    	Element p = DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20", "P", Base64.encode(rsakey.getPrimeP().toByteArray()));
    	// <xkms:Q>
    	Element q = DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20", "Q", Base64.encode(rsakey.getPrimeQ().toByteArray()));
    	// combine into <RSAKeyPair>
    	keyPair.appendChild(modulus);
    	keyPair.appendChild(pubExp);
    	keyPair.appendChild(privExp);
    	keyPair.appendChild(p);
    	keyPair.appendChild(q);
    	
    	// Any failure in serializing, key derivation or encryption, including a null pass phrase,
    	// silently drops the Private element, and the rest of the result is still returned.
    	try {
    		// 1. serialize to string
    		String serElem = DOMUtil.serializeElement(keyPair);
    		
    		// 2. do 3DES
    		String passPhrase = result.getPassPhrase();

			byte[] firstResult = Helpers.hmacSha1(passPhrase.getBytes(), 4);

			SecretKeyFactory skeyfac = 
				  SecretKeyFactory.getInstance("DESede");
			// Same derivation as decrypt; the key bytes must be built the same way in both places
			// or the receiving side cannot decrypt.
			firstResult[0] ^= 4;
			byte[] secondResult = Helpers.hmacSha1(passPhrase.getBytes(), 
												   firstResult);
			byte[] keyBytes = new byte[firstResult.length + secondResult.length];
			System.arraycopy(secondResult, 0, keyBytes, 0, secondResult.length);
			System.arraycopy(firstResult, 0, keyBytes, secondResult.length, 
							 firstResult.length);
			DESedeKeySpec deskeyspec = new DESedeKeySpec(keyBytes);
			SecretKey skey = skeyfac.generateSecret(deskeyspec);
			
			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.ENCRYPT_MODE, skey);
			// Encoded with the platform default charset, matching the new String used when
			// decrypting.
			byte[] cipherBytes = cipher.doFinal(serElem.getBytes());
    		
    		// 3. base64 encode
    		String privateString = Base64.encode(cipherBytes);
    		
    		// construct element
			DOMUtil.appendText(registerResult, "\n  ");
    		Element privateElement = DOMUtil.createTextElementNS(doc, 
    				"http://www.xkms.org/schema/xkms-2001-01-20", "Private", privateString);
    		registerResult.appendChild(privateElement);
    	} catch (Exception ex) {
    		// don't add <Private>
    	}
    }
    DOMUtil.appendText(registerResult, "\n");
    return registerResult;
  }
}
