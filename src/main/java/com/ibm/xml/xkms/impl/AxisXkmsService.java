/*
 * Acts as an XKMS client that forwards each request to a remote server over SOAP and HTTP. The
 * create methods hand out the concrete parameter classes, and locate, validate and register cast
 * back to them. Each one serializes the parameter to DOM, wraps it in an envelope, posts it to the
 * endpoint and action named by the parameter's properties, then fills the result from the first
 * body element of the reply. No failure is thrown: any exception, including a failed cast, sets
 * result code 0 and stores the exception on the result.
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

import java.net.URL;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.transport.http.HTTPTransport;
import org.w3c.dom.Element;

class AxisXkmsService extends XkmsService {

    static final boolean DEBUG = false;

    public XkmsLocateParam createXkmsLocateParam() {
        return new LocateParam();
    }

    public XkmsLocateResult locate(XkmsLocateParam param) {
        LocateResult  result = new LocateResult();
        try {
		    // This cast succeeds only for parameters from createXkmsLocateParam. Any other
		    // XkmsLocateParam ends up in the catch block.
		    LocateParam slparam = (LocateParam)param;
		    param = null;
		    Element locate = slparam.toDOM();
		    SOAPEnvelope env = createOneElementEnvelope(locate);
			locate = null;
		    MessageContext resp = sendEnvelope(env, slparam.getProperty("com.ibm.xml.xkms.soap.service"), slparam.getProperty("com.ibm.xml.xkms.soap.action"));
		    env = null;
		    slparam = null;
		    // getFirstElement returns null instead of throwing when the reply has no usable body.
		    // In that case fromDOM receives null.
		    Element resultElement = getFirstElement(resp);
			resp = null;
			result.fromDOM(resultElement);
		} catch (Exception ex) {
				result.setResult(0);
				result.setException(ex);
		}
		return result;
	}

    public XkmsValidateParam createXkmsValidateParam() {
        return new ValidateParam();
    }

    public XkmsValidateResult validate(XkmsValidateParam param) {
        ValidateResult  result = new ValidateResult();
        try
        {
            ValidateParam svparam = (ValidateParam)param;
            param = null;
            Element validate = svparam.toDOM();
            SOAPEnvelope env = createOneElementEnvelope(validate);
            validate = null;

            MessageContext resp = sendEnvelope(env, svparam.getProperty("com.ibm.xml.xkms.soap.service"), svparam.getProperty("com.ibm.xml.xkms.soap.action"));
            env = null;
            svparam = null;

	        Element resultElement = getFirstElement(resp);
            resp = null;
	        result.fromDOM(resultElement);

        } catch(Exception ex) {
            result.setResult(0);
            result.setException(ex);
        }
        return result;

    }

    public XkmsRegisterParam createXkmsRegisterParam() {
        return new RegisterParam();
    }

    public XkmsRegisterResult register(XkmsRegisterParam param) {
        RegisterResult result = new RegisterResult();
        try {
		    RegisterParam srparam = (RegisterParam)param;
		    // Setup a pass-phrase
		    if(srparam.getAuthPassPhrase() != null){
			    result.setPassPhrase(srparam.getAuthPassPhrase());
		    }
		    else if(srparam.getRecoveryPassPhrase() != null){
			    result.setPassPhrase(srparam.getRecoveryPassPhrase());
		    }
		    param = null;
		    Element register = srparam.toDOM();
		    SOAPEnvelope env = createOneElementEnvelope(register);
		    register = null;
		    MessageContext resp = sendEnvelope(env, srparam.getProperty("com.ibm.xml.xkms.soap.service"), srparam.getProperty("com.ibm.xml.xkms.soap.action"));
		    env = null;
		    srparam = null;
		    Element resultElement = getFirstElement(resp);
			resp = null;
			result.fromDOM(resultElement);
		} catch (Exception ex) {
				result.setResult(0);
				result.setException(ex);
		}
		return result;
	}

	// Send SOAP message; the envelope is built from the element's text, so the element reaches
	// the server as it was signed
    static SOAPEnvelope createOneElementEnvelope(Element content) throws AxisFault {
    	try {
    		return new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
    			+ DOMUtil.serializeElement(content) + "</soapenv:Body></soapenv:Envelope>").getSOAPEnvelope();
    	} catch (Exception e) {
    		// Any exception, including a parse error in the assembled text, is wrapped as an
    		// AxisFault for the callers.
    		throw AxisFault.makeFault(e);
    	}
    }
    
    static Element getFirstElement(MessageContext context) throws AxisFault {
    	try {
    		return ((MessageElement)context.getResponseMessage().getSOAPEnvelope().getFirstBody()).getAsDOM();
	    } catch (Exception e) {
			// Failures are printed and swallowed here. A missing response message or body
			// therefore reaches the caller as null.
			e.printStackTrace();
			return null;
	    }
    }
    
    static MessageContext sendEnvelope(SOAPEnvelope reqEnvelope, String serviceURI, String actionURI) throws AxisFault {
	    try {
		    // The same service URI serves as both the call's URL and the target endpoint. A
		    // missing or malformed URI fails here and is rethrown as an AxisFault.
		    Call call = new Call(new URL(serviceURI));
		    call.setTransport(new HTTPTransport());
		    call.setTargetEndpointAddress(new URL(serviceURI));
		    // The action property becomes the SOAPAction of the HTTP request.
		    call.setProperty("javax.xml.rpc.soap.http.soapaction.uri", actionURI);
		    call.setRequestMessage(new Message(reqEnvelope));
		    call.invoke();
		
			// The caller reads the reply from the message context, through getResponseMessage in
			// getFirstElement.
			return call.getMessageContext();
	    } catch (Exception e) {
	    	throw AxisFault.makeFault(e);
	    }
    }

}
