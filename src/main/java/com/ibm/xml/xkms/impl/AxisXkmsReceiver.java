/*
 * Receives an XKMS request document on the server side and answers it through whichever
 * XkmsService implementation the configured type selects. process dispatches on the root element's
 * local name to locate, validate or register. Each of these follows the same path: parse the DOM
 * into a service parameter object, attach configured properties, run the service, and turn the
 * result back into a DOM document. The constructor registers the IBM JCE and CertPath security
 * providers when they are absent, so it should run before any request that needs them.
 */
package com.ibm.xml.xkms.impl;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.xkms.XkmsLocateParam;
import com.ibm.xml.xkms.XkmsLocateResult;
import com.ibm.xml.xkms.XkmsRegisterParam;
import com.ibm.xml.xkms.XkmsRegisterResult;
import com.ibm.xml.xkms.XkmsService;
import com.ibm.xml.xkms.XkmsValidateParam;
import com.ibm.xml.xkms.XkmsValidateResult;

import java.security.Provider;
import java.security.Security;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AxisXkmsReceiver {
	static private final boolean DEBUG = false;

	/**
	 * Providers already installed are left where they are. Missing ones are inserted at priority 2
	 * and 3, and existing providers shift down. Any failure to load a class is ignored.
	 * CertPathBuilder.getInstance("PKIX") in ChainBuilder takes the highest-priority provider, so
	 * these positions decide which PKIX builder is used.
	 */
	public AxisXkmsReceiver(){
		/* Add Cryptographical Service Provider, IBMJCE */
		Provider jceProv = Security.getProvider("IBMJCE");
		if(jceProv == null){
			try {
				Class jceProvClass = Class.forName("com.ibm.crypto.provider.IBMJCE");
				jceProv = (Provider)jceProvClass.newInstance();
				Security.insertProviderAt(jceProv, 2);
			} catch (ClassNotFoundException cnfe) {
				//ignore
			} catch (InstantiationException ine) {
				//ignore
			} catch (IllegalAccessException ile) {
				//ignore
			}
		}
		/* Add the service providor IBMCertPath for PKIX CertPathBuilder */
		Provider certPathProv = Security.getProvider("IBMCertPath");
		if(certPathProv == null){
			try {
				Class certPathProvClass = Class.forName("com.ibm.security.cert.IBMCertPath");
				certPathProv = (Provider)certPathProvClass.newInstance();
				Security.insertProviderAt(certPathProv, 3);
			} catch (ClassNotFoundException cnfe) {
				//ignore
			} catch (InstantiationException ine) {
				//ignore
			} catch (IllegalAccessException ile) {
				//ignore
			}
		}
	}
	
	public Document process(Document request) {
		Element method = request.getDocumentElement();
		// Only the local name is compared, so the request's namespace is not checked. Matching is
		// case-sensitive: "locate" is rejected as an unknown method.
		String methodName = method.getLocalName();
		System.err.println("\nAxisXkmsReceiver: method name=" + methodName);
		try {
			if(methodName.equals("Locate")){
				return locate(method);
			}
			else if(methodName.equals("Validate")){
				return validate(method);
			}
			else if(methodName.equals("Register")){
				return register(method);
			}
			else {
				String errorMes = "No such method: " + methodName;
				throw new RuntimeException(errorMes);
			}
		} catch (RuntimeException re) {
			// Runtime exceptions propagate to the caller unchanged. Checked exceptions cannot
			// reach this point because the three handlers catch them.
			throw re;
		}
		
	}
	
	Document locate(Element locate) {
		try {
			// The service type comes from XkmsProperty. With AxisXkmsService, the request is
			// forwarded over SOAP instead of being handled locally.
			XkmsService pkiService = XkmsService.getInstance(XkmsProperty.getInstance().getType());
			XkmsLocateParam param = pkiService.createXkmsLocateParam();

			// Covert the request into XkmsParam
			LocateParam.fromDOM(param, locate);
			locate = null;

			// Copy XKMS properties
			XkmsProperty.getInstance().copyAllProperties(param);

			// Processing
			XkmsLocateResult result = pkiService.locate(param);
			param = null;

			// Generate a response
			Element resultElement = LocateResult.toDOM(result);
			result = null;
			Document doc = resultElement.getOwnerDocument();
			// The result element must belong to a document that has no root element yet. Otherwise
			// the DOM rejects a second document element and the catch block answers with a
			// failure.
			doc.appendChild(resultElement);
			return doc;
		} catch (Exception ex) {
			if(DEBUG){
				ex.printStackTrace();
			}
			// Any exception becomes a well-formed LocateResult in the 2001-01-20 namespace. It
			// contains a Result of Failure and the exception message as an XML comment. The
			// newline text nodes only lay the output out on separate lines.
			Document doc = DOMUtil.newDocument();
			Element locateResult = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "LocateResult");
				Helpers.addNamespaceDecl(locateResult, "http://www.xkms.org/schema/xkms-2001-01-20");
				DOMUtil.appendText(locateResult, "\n");
				locateResult.appendChild(
					DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20", "Result", "Failure"));
				DOMUtil.appendText(locateResult, "\n");
				locateResult.appendChild(doc.createComment(ex.getMessage()));
				DOMUtil.appendText(locateResult, "\n");
                doc.appendChild(locateResult);
			return doc;
		}
	}

	public Document validate(Element validate) {
		try {
			XkmsService pkiService = XkmsService.getInstance(XkmsProperty.getInstance().getType());
			XkmsValidateParam param = pkiService.createXkmsValidateParam();

			// Covert the request into XkmsValidateParam
			ValidateParam.fromDOM(param, validate);
			validate = null;

			// Copy XKMS properties
			XkmsProperty.getInstance().copyAllProperties(param);

			// Processing
			XkmsValidateResult result = pkiService.validate(param);
			param = null;

			// Generate a response
			Element resultElement = ValidateResult.toDOM(result);
			result = null;
			Document doc = resultElement.getOwnerDocument();
			doc.appendChild(resultElement);
			return doc;
		} catch (Exception ex) {
			if(DEBUG){
				ex.printStackTrace();
			}
			Document doc = DOMUtil.newDocument();
			// This is the same failure shape as in locate, with a ValidateResult root.
			Element result = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "ValidateResult");
				Helpers.addNamespaceDecl(result, "http://www.xkms.org/schema/xkms-2001-01-20");
				DOMUtil.appendText(result, "\n");
				result.appendChild(
					DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20", "Result", "Failure"));
				DOMUtil.appendText(result, "\n");
				result.appendChild(doc.createComment(ex.getMessage()));
				DOMUtil.appendText(result, "\n");
                doc.appendChild(result);
			return doc;
		}
	}

	public Document register(Element register) {
		try {
			XkmsService pkiService = XkmsService.getInstance(XkmsProperty.getInstance().getType());
			XkmsRegisterParam param = pkiService.createXkmsRegisterParam();

			// Covert the request into XkmsParam
			RegisterParam.fromDOM(param, register);
			register = null;

			// Copy XKMS properties
			XkmsProperty.getInstance().copyAllProperties(param);

			// Processing
			XkmsRegisterResult result = pkiService.register(param);
			param = null;

			// Generate a response
			Element resultElement = RegisterResult.toDOM(result);
			result = null;
			Document doc = resultElement.getOwnerDocument();
			doc.appendChild(resultElement);
			return doc;
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception ex) {
			if(DEBUG){
				ex.printStackTrace();
			}
			Document doc = DOMUtil.newDocument();
			// Checked exceptions still produce a RegisterResult with Result Failure and the
			// message as a comment.
			Element result = doc.createElementNS("http://www.xkms.org/schema/xkms-2001-01-20", "RegisterResult");
				Helpers.addNamespaceDecl(result, "http://www.xkms.org/schema/xkms-2001-01-20");
				DOMUtil.appendText(result, "\n");
				result.appendChild(
					DOMUtil.createTextElementNS(doc, "http://www.xkms.org/schema/xkms-2001-01-20", "Result", "Failure"));
				DOMUtil.appendText(result, "\n");
				result.appendChild(doc.createComment(ex.getMessage()));
				DOMUtil.appendText(result, "\n");
                doc.appendChild(result);
			return doc;
		}
	}

}
