/*
 * Answers XKMS locate, validate and register requests by looking up X.509 certificates and CRLs in
 * an LDAP directory, and keeps a serialized table of enrollment pass-phrase data so later
 * revocations can be checked. locate and validate turn the request KeyInfo into names, fetch
 * certificates through getCertificates, and build reply KeyInfo elements; constructKeyInfo does
 * this for locate and for the reply that register sends. register enrolls, revokes or recovers a
 * key. It then polls the directory until the issued certificate and its issuer's CRL appear. The
 * static revocation table is loaded by the first constructor call and written back to disk after
 * each enrollment or revocation.
 */
package com.ibm.xml.xkms.impl;

import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.KeyInfo.X509Data;
import com.ibm.xml.dsig.XSignatureException;
import com.ibm.xml.dsig.util.Base64;
import com.ibm.xml.xkms.AuthInfo;
import com.ibm.xml.xkms.KeyBinding;
import com.ibm.xml.xkms.XkmsException;
import com.ibm.xml.xkms.XkmsLocateParam;
import com.ibm.xml.xkms.XkmsLocateResult;
import com.ibm.xml.xkms.XkmsParam;
import com.ibm.xml.xkms.XkmsRegisterParam;
import com.ibm.xml.xkms.XkmsRegisterResult;
import com.ibm.xml.xkms.XkmsService;
import com.ibm.xml.xkms.XkmsValidateParam;
import com.ibm.xml.xkms.XkmsValidateResult;
import com.tivoli.pki.config.PkConfig;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DirectXkmsService class<br>
 * implements XkmsService using an LDAP directory and a local revocation table<br>
 * 
 */
class DirectXkmsService extends XkmsService {

	/**
	 * Holds one entry per enrolled alias, mapping it to Base64-decoded pass-phrase bytes. It is
	 * static, so every instance shares it; register reads and changes it, and updateRevokeTable
	 * rewrites the whole file after each change.
	 */
	private static Hashtable revokeTable = null;
	static final boolean DEBUG = false;

	/**
	 * constructor<br>
	 */
	DirectXkmsService() {

		try{
			// The file is read only while the shared table is still null, so later instances reuse
			// the first instance's table. The path is the configured base directory, then "/",
			// then the configured table file name.
			if(revokeTable == null){
				String revokeTablePath = new StringBuffer()
					.append(XkmsProperty.getInstance().getString("com.ibm.xml.xkms.javapki.path"))
					.append("/")
					.append(XkmsProperty.getInstance().getString("com.ibm.xml.xkms.revocation.table"))
					.toString();
				FileInputStream fis = new FileInputStream(revokeTablePath);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					revokeTable = (Hashtable)ois.readObject();
				} finally {
					fis.close();
				}
			}
		}
		catch(FileNotFoundException fnfe){
			// A missing file means nothing has been enrolled yet, so the service starts with an
			// empty table that the first enrollment will save.
			revokeTable = new Hashtable();
		}
		catch(Exception e){
			// Any other read failure, such as a corrupt file or a class mismatch, is only printed,
			// and revokeTable stays null.
			e.printStackTrace();
		}
	}

	/**
	 * Serializes the entire in-memory table over the same path the constructor reads, replacing
	 * the old file. A write failure is printed but not reported, so the file can lag behind
	 * memory.
	 */
	private synchronized void updateRevokeTable(){

		try{
			String revokeTablePath = new StringBuffer()
				.append(XkmsProperty.getInstance().getString("com.ibm.xml.xkms.javapki.path"))
				.append("/")
				.append(XkmsProperty.getInstance().getString("com.ibm.xml.xkms.revocation.table"))
				.toString();
			FileOutputStream fos = new FileOutputStream(revokeTablePath);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(revokeTable);
			} finally {
				fos.close();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * creates XkmsLocateParam<br>
	 * 
	 * @return newly created XkmsLocateParam
	 */
	public XkmsLocateParam createXkmsLocateParam() {

		return new LocateParam();
	}

		/**
		 * Builds one ds:KeyInfo element for a single certificate or a single CRL, appends it to
		 * result, and returns how many requested items it filled. Exactly one of cert and crl is
		 * non-null in the calls made here. The element is added even when the count is zero.
		 */
		private int constructKeyInfo(LocateResult result,
			Document factory,
			List responds,
			X509Certificate cert,
			X509CRL crl,
			XkmsParam param)
	{
		int succeededItems = 0;
		KeyInfo reply = new KeyInfo();
		X509Data newXdata = null;

		// Each entry in responds is checked once. A duplicate entry counts again, although the
		// setter keeps only the last value.
		for(int i = 0; i < responds.size(); i++){
			String resp = (String)responds.get(i);
			if(resp.equals("KeyName")){
				if(cert != null){
					reply.setKeyNames(new String[]{cert.getSubjectDN().getName()});
					succeededItems++;
				}
			}
			else if(resp.equals("KeyValue")){
				if(cert != null){
					reply.setKeyValue(cert.getPublicKey());
					succeededItems++;
				}
			}
			else if(resp.equals("X509Cert")){
				if(cert != null){
					// X509Cert, X509CRL and X509Chain all go into one shared X509Data, which is
					// attached after the loop.
					if(newXdata == null)newXdata = new X509Data();
					newXdata.setCertificate(cert);
					succeededItems++;
				}
			}
			else if(resp.equals("X509CRL")){
				// look up the CRL of the certificate's issuer if none was given
				if(crl == null){
					// When the caller passed a certificate, the CRL is looked up by that
					// certificate's issuer DN. In the issuer-only path of locate, the CRL is
					// passed in directly.
					crl = getCRL(cert.getIssuerDN().getName(), param);
				}
				if(crl != null){
					if(newXdata == null)newXdata = new X509Data();
					newXdata.setCRL(crl);
					succeededItems++;
				}
			}
			else if(resp.equals("X509Chain")){
				if(cert != null){
					try{
						// Builds the chain from the subject DN and the certificate's key usage.
						// Any failure is printed and the item is not counted, so the reply is
						// partial rather than failing.
						List certList = ChainBuilder.buildCertificateChain(
							cert.getSubjectDN().getName(), cert.getKeyUsage(), param);
						X509Certificate[] certs = new X509Certificate[certList.size()];
						for(int n=0; n < certs.length; n++){
							certs[n] = (X509Certificate)certList.get(n);
						}
						if(newXdata == null)newXdata = new X509Data();
						newXdata.setCertificates(certs);
						succeededItems++;
					}
					catch(Exception ex){
						System.err.print("Respond: ");
						System.err.println(ex.getMessage());
					}
				}
			}
			else if(resp.equals("OCSP")){
				System.err.println("Respond: Not implemented: OCSP");
			}
			else if(resp.equals("RetrievalMethod")){
				System.err.println("Respond: Not implemented: RetrievalMethod");
			}
			else if(resp.equals("MgmtData")){
				System.err.println("Respond: Not implemented: MgmtData");
			}
			else if(resp.equals("PGP")){
				System.err.println("Respond: Not implemented: PGP");
			}
			else if(resp.equals("PGPWeb")){
				System.err.println("Respond: Not implemented: PGP Web");
			}
			else if(resp.equals("SPKI")){
				System.err.println("Respond: Not implemented: SPKI");
			}
			else if(resp.equals("Multiple")){
				System.err.println("Respond: Not implemented: Multiple");
			}
			else if(resp.equals("Private")){
				System.err.println("Respond: Not implemented: Private");
			}
		}

		// A single X509Data holds every X.509 item gathered above.
		if(newXdata != null){
			reply.setX509Data(new X509Data[]{newXdata});
		}

		// construct DOM tree
		Element replyElement = reply.getKeyInfoElement(factory);
		com.ibm.xml.xkms.impl.Helpers.addNamespaceDecl(
			replyElement, "http://www.w3.org/2000/09/xmldsig#");
		// The returned count lets the caller compare successes against the number of requested
		// responds.
		result.addKeyInfo(replyElement);			
		return succeededItems;
	}

	/**
	 * performs locate service<br>
	 * 
	 * @param param [in] XkmsLocateParam
	 * @return XkmsLocateResult
	 */
	public XkmsLocateResult locate(XkmsLocateParam param) {

		LocateResult result = new LocateResult();
		// The result starts at 4 and keeps that value only if an exception is stored before a
		// final code is set.
		result.setResult(4);

		Element paramKeyInfo;
		KeyInfo keyinfo;
		try{
			paramKeyInfo = param.getKeyInfo();
			keyinfo = new KeyInfo(paramKeyInfo);
			Vector nameVec = new Vector();
			Vector issuerVec = new Vector();
			// Subject names from all X509Data blocks are collected without duplicates and in order
			// of first appearance. Issuer names are collected the same way.
			X509Data[] xdata = keyinfo.getX509Data();
			for(int i = 0; xdata != null && i < xdata.length; i++){
				String[] namesInX5d = xdata[i].getSubjectNames();
				if(namesInX5d != null && namesInX5d.length > 0){
					for(int j=0; j < namesInX5d.length; j++){
						if(!nameVec.contains(namesInX5d[j])){
							nameVec.add(namesInX5d[j]);
						}
					}
				}
				String[] issuersInX5d = xdata[i].getIssuerNames();
				if(issuersInX5d != null && issuersInX5d.length > 0){
					for(int j=0; j < issuersInX5d.length; j++){
						if(!issuerVec.contains(issuersInX5d[j])){
							issuerVec.add(issuersInX5d[j]);
						}
					}
				}
			}
			// X509SubjectName values take priority; KeyName elements are used only when no subject
			// names exist.
			String[] names = null;
			if(nameVec.size() > 0){
				names = new String[nameVec.size()];
				for(int i=0; i < nameVec.size(); i++){
					names[i] = (String)nameVec.get(i);
				}
			}
			else{
				names = keyinfo.getKeyNames();
			}

			Vector crls = new Vector();
			Collection certs = null;
			// Without any names, the request must carry issuer names. Each issuer is then resolved
			// to a CRL, and locate answers with CRLs instead of certificates.
			if(names == null || names.length <= 0){
				if(issuerVec.size() <= 0){
					throw new IllegalArgumentException(
						"No KeyName, X509SubjectName or X509IssuerName elements. "+
						"This implementation supports only KeyInfos including these elements at this moment");
				}
				for(int i=0; i < issuerVec.size(); i++){
					X509CRL issuerCrl = getCRL((String)issuerVec.get(i), param);
					if(issuerCrl != null){
						crls.add(issuerCrl);
					}
				}
				// If no issuer yields a CRL, or no name yields a certificate, the result is 2 and
				// no KeyInfo is built.
				if(crls.size() <= 0){
					result.setResult(2);
					return result;
				}
			}
			else{
				// getCertificates never returns null, so the size check below is enough.
				certs = getCertificates(names, param);
				if(certs.size() <= 0){
					result.setResult(2);
					return result;
				}
			}

			System.err.println("Locate: Matching certificate entry found");		

			List responds = param.getResponds();
			System.err.println("Locate: Responds: "+responds);
			int requiredItems = responds.size();
			int succeededItems = 0;

			Document factory = DOMUtil.newDocument();

			// One KeyInfo is built per CRL or per certificate. When CRLs were found, certs is
			// still null, so the CRL branch must be checked first.
			if(crls.size() > 0){
				for(int i=0; i < crls.size(); i++){
					succeededItems += constructKeyInfo(
						result, factory, responds, null, (X509CRL)crls.get(i), param);
				}
			}
			else if(certs.size() > 0){
				Iterator iter = certs.iterator();
				while(iter.hasNext()){
					succeededItems += constructKeyInfo(
						result, factory, responds, (X509Certificate)iter.next(), null, param);
				}
			}

			// Result 1 requires every respond to succeed for every item. For example, 2 responds
			// and 3 certificates need 6 successes, while 4 successes give 3. With an empty
			// responds list, 0 equals 0 × n, so the result is 1.
			if(responds.size() > 0 && succeededItems == 0){
				result.setResult(2);
			}
			else if(succeededItems == requiredItems * (crls.size() > 0 ? crls.size() : certs.size())){
				result.setResult(1);
			}
			else{
				result.setResult(3);
			}
		}
		catch(Exception ex){
			result.setException(ex);
		}

		return result;
	}

	/**
	 * creates XkmsValidateParam<br>
	 * 
	 * @return newly created XkmsValidateParam
	 */
	public XkmsValidateParam createXkmsValidateParam() {

		return new ValidateParam();
	}

	/**
	 * performs validate service<br>
	 * 
	 * @param param [in] XkmsValidateParam
	 * @return XkmsValidateResult
	 */
	public XkmsValidateResult validate(XkmsValidateParam param) {

		ValidateResult result = new ValidateResult();
		result.setResult(4);

		try{
			KeyBinding query = param.getQuery();

			// Only the first certificate found across all X509Data blocks is kept; the X509Cert
			// check below compares against it.
			KeyInfo keyinfo = new KeyInfo(query.getKeyInfo());
			X509Data[] xdata = keyinfo.getX509Data();
			X509Certificate firstCert = null;
			for(int i=0; xdata != null && i < xdata.length; i++){
				X509Certificate[] certs = xdata[i].getCertificates();
				if(certs != null && certs.length > 0){
					for(int j=0; j < certs.length; j++){
						if(firstCert == null){
							firstCert = certs[j];
						}
					}
				}
			}
			String[] names = keyinfo.getKeyNames();

			// validate looks up certificates only by KeyName; subject names in X509Data are not
			// used here.
			if(names == null || names.length < 1){
				throw new IllegalArgumentException("No KeyName elements.");
			}

			Collection certs = getCertificates(names, param);
			if(certs.size() <= 0){
				result.setResult(2);
				return result;
			}

			// Picks the certificate whose key usage bits match the query. If none matches, it
			// throws, and the exception is stored in the result.
			X509Certificate signerCert = getMatchingCert(certs, query.getKeyUsage());

			List responds = param.getResponds();
			int succeededItems = 0;

			KeyInfo reply = new KeyInfo();
			for(int i=0; i < responds.size(); i++){
				String resp = (String)responds.get(i);
				// Counts only when the request carried exactly one KeyName and it equals the
				// chosen certificate's subject DN string.
				if(resp.equals("KeyName")){
					String[] keynames = keyinfo.getKeyNames();
					if(keynames != null && keynames.length == 1
						&& keynames[0].equals(signerCert.getSubjectDN().getName())){
						reply.setKeyNames(new String[]{signerCert.getSubjectDN().getName()});
						succeededItems++;
					}
				}
				else if(resp.equals("KeyValue")){
					// Compares the encoded bytes of the request key with those of the certificate
					// key. A request without a KeyValue never counts.
					byte[] keyInCert = signerCert.getPublicKey().getEncoded();
					Key key = keyinfo.getKeyValue();
					if(key != null){
						byte[] keyInKeyInfo = key.getEncoded();
						if(MessageDigest.isEqual(keyInCert, keyInKeyInfo)){
							reply.setKeyValue(signerCert.getPublicKey());
							succeededItems++;
						}
					}
				}
				else if(resp.equals("X509Cert")){
					// The chosen directory certificate must equal the first certificate the client
					// sent.
					if(signerCert.equals(firstCert)){
						X509Data newx = new X509Data();
						newx.setCertificate(signerCert);
						reply.setX509Data(new X509Data[]{newx});
						succeededItems++;
					}
				}
				else if(resp.equals("X509Chain")){
					// not supported yet
				}
				else if(resp.equals("X509CRL")){
					// not supported yet
				}
				else if(resp.equals("OCSP")){
					// not supported yet
				}
				else if(resp.equals("RetrievalMethod")){
					// not supported yet
				}
				else if(resp.equals("MgmtData")){
					// not supported yet
				}
				else if(resp.equals("PGP")){
					// not supported yet
				}
				else if(resp.equals("PGPWeb")){
					// not supported yet
				}
				else if(resp.equals("SPKI")){
					// not supported yet
				}
				else if(resp.equals("Multiple")){
					// not supported yet
				}
				else if(resp.equals("Private")){
					// not supported yet
				}
			}

			// The binding's status is 0 only when every requested respond succeeded and the
			// certificate is currently within its validity period; otherwise it is 1.
			KeyBinding binding = new KeyBinding();
			// status: 0 = valid, 1 = invalid
			binding.setStatus(succeededItems == responds.size()
				? 0
				: 1);
			try{
				// checkValidity uses the current time, so an expired or not-yet-valid certificate
				// is marked 1 even when all items matched.
				signerCert.checkValidity();
			}
			catch(CertificateException ce){
				binding.setStatus(1);
			}

			// construct DOM tree
			Element replyElement = reply.getKeyInfoElement(DOMUtil.newDocument());
			com.ibm.xml.xkms.impl.Helpers.addNamespaceDecl(
				replyElement, "http://www.w3.org/2000/09/xmldsig#");

			binding.setKeyInfo(replyElement);

			binding.setValidityIntervalNotBefore(signerCert.getNotBefore());
			binding.setValidityIntervalNotAfter(signerCert.getNotAfter());

			result.addKeyBinding(binding);
			// The overall result is 1 whenever a binding was built; the verdict on the key itself
			// is carried in the binding status.
			result.setResult(1);
		}
		catch(Exception ex){
			result.setException(ex);
		}

		return result;
	}

	/**
	 * Fetches every certificate stored under each given directory name, in name order. It returns
	 * an empty collection, never null, when the directory cannot be reached or nothing matches.
	 */
	private static Collection getCertificates(String[] names, XkmsParam param){

		Vector certs = new Vector();

		// create factory properties
		Properties props = new Properties();
		copyDirectoryProperties(props, param);

		DirContext context;
		try{
			// A failure to open the directory context ends the lookup for all names at once.
			context = new InitialDirContext(props);
		}
		catch(NamingException ne){
			return certs;
		}
		// A NamingException or a bad certificate skips the rest of that name only; certificates
		// already decoded for it stay in the list.
		for(int i=0; i < names.length; i++){
			try{
				Attributes result = context.getAttributes(names[i]);
				AttributesLoop:
				for(NamingEnumeration all = result.getAll();
					all.hasMoreElements();)
				{
					Attribute attr = (Attribute)all.next();
					// Only the attribute whose ID equals the configured certificate attribute name
					// is read. Values that are not byte arrays are ignored.
					if(!attr.getID().equals(
						param.getProperty("com.ibm.xml.xkms.directory.attribute.cert")))
					{
						continue AttributesLoop;
					}
					for(Enumeration values = attr.getAll();
						values.hasMoreElements();)
					{
						Object v = values.nextElement();
						if(v instanceof byte[]){
							CertificateFactory cfactory;
							cfactory = CertificateFactory.getInstance("X.509");
							ByteArrayInputStream bais = 
								new ByteArrayInputStream((byte[])v);
							certs.addElement(cfactory.generateCertificate(bais));
						}
					}
				}
			}
			catch(NamingException ne){
				continue;
			}
			catch(CertificateException ce){
				continue;
			}
		}
		return certs;
	}

	/**
	 * Reads the CRL attribute of the issuer's directory entry. If the attribute holds several
	 * values, the last one decoded wins.
	 */
	private static X509CRL getCRL(String issuer, XkmsParam param){

		// create factory properties
		Properties props = new Properties();
		copyDirectoryProperties(props, param);

		X509CRL crl = null;
		try{
			DirContext context = new InitialDirContext(props);

			// On any naming, certificate or CRL error, the CRL decoded so far is returned, which
			// is null if none was decoded.
			Attributes result = context.getAttributes(issuer);
			AttributesLoop:
			for(NamingEnumeration all = result.getAll();
				all.hasMoreElements();)
			{
				Attribute attr = (Attribute)all.next();
				if(!attr.getID().equals(
					param.getProperty("com.ibm.xml.xkms.directory.attribute.crl")))
				{
					continue AttributesLoop;
				}
				for(Enumeration values = attr.getAll();
					values.hasMoreElements();)
				{
					Object v = values.nextElement();
					if(v instanceof byte[]){
						CertificateFactory cfactory;
						cfactory = CertificateFactory.getInstance("X.509");
						ByteArrayInputStream bais = 
							new ByteArrayInputStream((byte[])v);
						crl = (X509CRL)cfactory.generateCRL(bais);
					}
				}
			}
			return crl;
		}
		catch(NamingException ne){
		}
		catch(CertificateException ce){
		}
		catch(CRLException crle){
		}
		return crl;
	}

	/**
	 * Copies the directory settings from the request into JNDI environment keys. Properties
	 * rejects null values, so the factory, principal and credentials settings must all be present.
	 */
	private static void copyDirectoryProperties(Properties props, XkmsParam param){

		props.setProperty(Context.INITIAL_CONTEXT_FACTORY,
			param.getProperty(
				"com.ibm.xml.xkms.directory.factory"));

		String host = param.getProperty(
			"com.ibm.xml.xkms.directory.host");
		String port = 
			param.getProperty(
				"com.ibm.xml.xkms.directory.port");

		if(port != null && port.length() != 0){
			port = new StringBuffer().append(":").append(port).toString();
		}
		else{
			port = "";
		}

		props.setProperty(Context.PROVIDER_URL,
			new StringBuffer()
				.append("ldap://")
				.append(host)
				.append(port)
				.toString());

		props.setProperty(Context.SECURITY_PRINCIPAL,
			param.getProperty(
				"com.ibm.xml.xkms.directory.principal"));

		props.setProperty(Context.SECURITY_CREDENTIALS,
			param.getProperty(
				"com.ibm.xml.xkms.directory.credentials"));
	}

	/**
	 * creates XkmsRegisterParam<br>
	 * 
	 * @return newly created XkmsRegisterParam
	 */
	public XkmsRegisterParam createXkmsRegisterParam() {

		return new RegisterParam();
	}

	/**
	 * implements register<br>
	 * 
	 * @param param [in] XkmsRegisterParam
	 * @return XkmsRegisterResult
	 */
	public XkmsRegisterResult register(XkmsRegisterParam param) {

		RegisterResult result = new RegisterResult();
		result.setResult(4);

		// A verification error found while the request was parsed is thrown before any work is
		// done. Because register declares no checked exceptions, it must be unchecked.
		if(param.getVerifyException() != null){
			throw param.getVerifyException();
		}

		KeyBinding answer = new KeyBinding();

		try{
			// This implementation supports:
			//   RegisterParam including KeyBinding and AuthInfo elements
			//   Authentication by private key delivery (only for enrollment service)
			//   Authentication by pass phrase as shared secret

			KeyBinding prototype = param.getPrototype();

			AuthInfo authInfo = param.getAuthInfo();
			KeyInfo keyInfo = null;
			try{
				// Signature-layer parsing errors are rewrapped as XkmsException. That type is
				// unchecked, since getSerial and getMatchingCert throw it without declaring it, so
				// the RuntimeException clause below rethrows it to the caller instead of storing
				// it in the result.
				keyInfo = new KeyInfo(prototype.getKeyInfo());
			}
			catch(XSignatureException xse){
				throw new XkmsException(xse.getMessage());
			}
			// assume that subject and alias is just one
			String[] names = keyInfo.getKeyNames();
			// Only the first KeyName is used; it must be a DN whose first component has a
			// two-letter attribute name.
			if(names == null || names.length < 1){
				String errorMes = "No KeyName elements";
				System.err.println("Register: "+errorMes);		
				throw new XkmsException(errorMes);
			}

			String entry = names[0];
			// Skips the first three characters and ends at the first comma. For example,
			// "CN=Alice,O=Org" gives "Alice". A name without a comma makes indexOf return -1, and
			// substring then throws.
			String cname = entry.substring(3, entry.indexOf(","));
			String alias = cname;

			// key usage bits: 2 = signature, 1 = encryption
			String keyUsageStr = null;
			// The alias suffix encodes the requested usage. With cname "Alice", bits 3 give
			// "Alice-sigenc", 2 give "Alice-sig", and 1 give "Alice-enc"; with 0, the alias stays
			// "Alice" and the usage text is null.
			int keyUsageInt = prototype.getKeyUsage();
			if((keyUsageInt & 2) != 0
					&& (keyUsageInt & 1) != 0){
				alias = new StringBuffer().append(alias).append("-sigenc").toString();
				keyUsageStr = "signature and encryption";
			}
			else if((keyUsageInt & 2) != 0){
				alias = new StringBuffer().append(alias).append("-sig").toString();
				keyUsageStr = "signature";
			}
			else if((keyUsageInt & 1) != 0){
				alias = new StringBuffer().append(alias).append("-enc").toString();
				keyUsageStr = "encryption";
			}

			// register (0), revoke (1) or recover (2)?
			if(prototype.getStatus() == 0){
				// The other steps of the enrollment branch are keyed by the alias built above, so
				// the same name and usage must be sent again to revoke or recover.
				System.err.println(new StringBuffer()
					.append("Register: Registering ")
					.append(entry)
					.append(" for ")
					.append(keyUsageStr)
					.toString());

				// enrollment
				// perform client key pair generation if public key is not found
				// in the KeyInfo element of the RegisterParam
				String iafile = new StringBuffer()
					.append(XkmsProperty.getInstance().getString("com.ibm.xml.xkms.javapki.path"))
					.append("/iafile")
					.toString();

				// use public key which client has generated if available,
				// otherwise JavaPKI will create key pair and deliver private key
				// to the client.
				Key keyValue = null;
				if(keyInfo != null)keyValue = keyInfo.getKeyValue();
				// Without a client public key, CertRequest generates the key pair under the alias.
				// The private key is then read back from the end-entity keystore and returned with
				// a pass phrase derived from the configured auth setting.
				if(keyValue == null){
					System.err.println("Register: Generating key pair for client");
					CertRequest.main(new String[]{cname, alias, iafile});

					// get private key
					RSAPrivateCrtKey privateKey = getPrivateKey(alias, PkConfig.EE_KEYSTORE_PWD);

					if(privateKey != null){
						System.err.println("Register: Encrypting key pair and sending");
						String tmpAuthPass = XkmsProperty.getInstance().getString("com.ibm.xml.xkms.passphrase.auth");
						result.setPassPhrase(Helpers.processPassPhrase(tmpAuthPass));
						result.setPrivateKey(privateKey);
					}
					else{
						result.setResult(2);
						return result;
					}
				}
				else{
					System.err.println("Register: Using public key which client has generated");
					CertRequestWithKey.invoke(cname, alias, iafile, (PublicKey)keyValue);
				}

				// store challenge data for revocation service
				revokeTable.put(alias, Base64.decode(prototype.getPassPhrase()));
				// The prototype's pass phrase is decoded and stored under the alias, then saved at
				// once so a revocation after a restart can still find it.
				updateRevokeTable();
			}
			else if(prototype.getStatus() == 1){
				System.err.println(new StringBuffer()
					.append("Register: Revoking ")
					.append(entry)
					.append(" for ")
					.append(keyUsageStr)
					.toString());

				// revocation
				// has been the certificate enrolled by this service?

				if(!revokeTable.containsKey(alias)){
					String errorMes = "No matching entry found to be revoked";
					System.err.println("Register: "+errorMes);
					throw new XkmsException(errorMes);
				}

				// authenticate
				if(authInfo.getPassPhraseAuth() != null){
					// verify given pass phrase
					byte[] serverBytes = (byte[])revokeTable.get(alias);
					// The stored bytes are compared with Helpers.hmacSha1 of the decoded auth pass
					// phrase. Revocation succeeds only if the value stored at enrollment equals
					// that derived value.
					byte[] userBytes = Helpers.hmacSha1(
						Base64.decode(authInfo.getPassPhraseAuth()), 3);
					// Arrays.equals also fails when serverBytes is null, for example after a stale
					// table entry.
					if(!Arrays.equals(serverBytes, userBytes)){
						String errorMes = "Revocation pass phrase incorrect";
						System.err.println("Register: "+errorMes);
						throw new XkmsException(errorMes);
					}
					System.err.println("Register: Revocation pass phrase verified");
				}

				else if(authInfo.getProofOfPossession() != null){
					// not supported yet.
					String errorMes = "ProofOfPossession authentication not supported";
					System.err.println("Register: "+errorMes);
					throw new XkmsException(errorMes);
				}
				else{
					String errorMes = "Neither passphrase nor POP found";
					System.err.println("Register: "+errorMes);
					throw new XkmsException(errorMes);
				}

				// The serial is read from the directory certificate that matches this key usage,
				// as a "0x" hex string.
				String serial = getSerial(entry, param, keyUsageInt);

				System.err.println(
					"Register: Serial number of certificate to be revoked is "+serial);

				// perform revocation
				Revoke.main(new String[]{serial, alias, new String(PkConfig.EE_KEYSTORE_PWD)});

				// remove entry
				revokeTable.remove(alias);
				// The entry is removed and saved only after the revocation has run, so a failed
				// revocation can be retried with the same pass phrase.
				updateRevokeTable();
			}
			else if(prototype.getStatus() == 2){
				System.err.println(new StringBuffer()
					.append("Register: Recovering ")
					.append(entry)
					.append(" for ")
					.append(keyUsageStr)
					.toString());

				// recovery
				// authenticate by challenge pass phrase
				String tmpRecoverPass = XkmsProperty.getInstance().getString("com.ibm.xml.xkms.passphrase.recover");
				String recoverPass = Helpers.processPassPhrase(tmpRecoverPass);
				// The configured recovery phrase is processed, hashed with Helpers.hmacSha1, and
				// Base64-encoded. The client must send exactly that string as its pass-phrase
				// auth.
				byte[] serverBytes = Helpers.hmacSha1(recoverPass.getBytes(), 1);
				String serverString = Base64.encode(serverBytes);
				// A null pass-phrase auth never equals serverString, so recovery without one is
				// refused.
				if(!serverString.equals(authInfo.getPassPhraseAuth())){
					String errorMes = "Recovery pass phrase incorrect";
					System.err.println("Register: "+errorMes);
					throw new XkmsException(errorMes);
				}
				System.err.println("Register: Recovery pass phrase verified");

				// get a private key
				RSAPrivateCrtKey privateKey = getPrivateKey(alias, PkConfig.EE_KEYSTORE_PWD);
				if(privateKey != null){
					System.err.println("Register: Encrypting key pair and sending");
					result.setPassPhrase(recoverPass);
					result.setPrivateKey(privateKey);
				}
				else{
					String errorMes = "No matching key pair found to be recovered";
					System.err.println("Register: "+errorMes);
					throw new XkmsException(
						errorMes+
						"; "+
						"If you have generated your key pair "+
						"by yourself, the key cannot be recovered through "+
						"XKMS");
				}
			}

			// The same polling runs after all three operations, and also for any other status
			// value, because the CA publishes to the directory with a delay.
			Collection certs = null;
			certIssueCheckLoop:
			for(int i=0; i < 10; i++){
				// Each of up to 10 tries waits twice the configured publish interval in seconds.
				// For example, an interval of 30 gives a 60-second wait per try and at most 10
				// minutes in total.
				Thread.sleep(PkConfig.CA_CERT_PUBLISH_INTERVAL * 1000L * 2L);
				certs = getCertificates(new String[]{entry}, param);
				if(certs.size() > 0)break certIssueCheckLoop;
			}

			if(certs.size() <= 0){
				String errorMes = new StringBuffer()
					.append("No certificate for ").append(entry).toString();
				System.err.println("Register: "+errorMes);
				throw new XkmsException(errorMes);
			}

			// Among the certificates under the entry, picks the one whose key usage matches the
			// request.
			X509Certificate cert = getMatchingCert(certs, keyUsageInt);
			X509CRL crl = null;
			crlIssueCheckLoop:
			for(int i=0; i < 10; i++){
				// CRL polling stops at the first CRL found for the issuer, even if it was
				// published before this request.
				Thread.sleep(PkConfig.CA_CRL_PUBLISH_INTERVAL * 1000L * 2L);
				crl = getCRL(cert.getIssuerDN().getName(), param);
				if(crl != null)break crlIssueCheckLoop;
			}
			// The key is reported as 1 only if a CRL from the same issuer lists this serial
			// number; a missing CRL leaves it 0.
			if(crl != null
				&& crl.getIssuerDN().equals(cert.getIssuerDN())
				&& crl.getRevokedCertificate(cert.getSerialNumber()) != null)
			{
				answer.setStatus(1);
			}
			else{
				answer.setStatus(0);
			}

			try{
				cert.checkValidity();
			}
			catch(CertificateException ce){
				answer.setStatus(1);
			}

			// reply KeyInfo
			LocateResult lresult = new LocateResult();
			List responds = param.getResponds();
			System.err.println("Register: Responds: "+responds);
			// Reuses the locate reply builder with a temporary LocateResult, then takes only the
			// first KeyInfo element it produced.
			int succeededItems = constructKeyInfo(
				lresult, DOMUtil.newDocument(), responds, cert, null, param);

			Collection keyInfoElems = lresult.getKeyInfoElements();
			if(keyInfoElems != null){
				Iterator keyInfoIter = keyInfoElems.iterator();
				if(keyInfoIter.hasNext()){
					answer.setKeyInfo((Element)keyInfoIter.next());
				}
			}

			// Same scoring as locate, but for one certificate: all responds give 1, some give 3,
			// and none gives 2 when any were requested.
			if(responds.size() > 0 && succeededItems == 0){
				result.setResult(2);
			}
			else if(succeededItems == responds.size()){
				result.setResult(1);
			}
			else{
				result.setResult(3);
			}

			result.addAnswer(answer);
		}
		catch(RuntimeException re){
			// Unchecked exceptions, including every XkmsException thrown above, reach the caller;
			// only checked ones such as InterruptedException are stored in the result.
			throw re;
		}
		catch(Exception e){
			result.setException(e);
		}

		return result;
	}

	/**
	 * Opens the end-entity keystore with the PkConfig password and reads the key under the given
	 * alias with keyPass. Any failure, a missing alias or a key that is not an RSA CRT key returns
	 * null.
	 */
	private static RSAPrivateCrtKey getPrivateKey(String entry, char[] keyPass){

		try{
			String keystorePath = new StringBuffer()	
				.append(XkmsProperty.getInstance().getString("com.ibm.xml.xkms.javapki.path"))
				.append("/")
				.append(PkConfig.EE_KEYSTORE_FILENAME)
				.toString();
			KeyStore keystore = KeyStore.getInstance(PkConfig.EE_KEYSTORE_TYPE);
			try (FileInputStream in = new FileInputStream(keystorePath)) {
				keystore.load(in, PkConfig.EE_KEYSTORE_PWD);
			}
			Key key = keystore.getKey(entry, keyPass);
			return (RSAPrivateCrtKey)key;
		}
		catch(Exception e){
		}
		return null;
	}


	private static String getSerial(String dname, XkmsParam param, int keyUsage){

		Collection certs = getCertificates(new String[]{dname}, param);
		if(certs.size() <= 0){
			String errorMes = new StringBuffer()
				.append("No certificate for ").append(dname).toString();
			System.err.println("Register: "+errorMes);
			throw new XkmsException(errorMes);
		}

		// Formats the serial as lowercase hex with a "0x" prefix; for example, serial 255 becomes
		// "0xff".
		return new StringBuffer()
			.append("0x")
			.append(getMatchingCert(certs, keyUsage)
			.getSerialNumber().toString(16))
			.toString();
	}


	/**
	 * Scans the certificates from last to first, so the most recently listed match wins. The
	 * request's bit 2 must equal KeyUsage digitalSignature (index 0), and bit 1 must equal
	 * dataEncipherment (index 3).
	 */
	private static X509Certificate getMatchingCert(Collection certs, int keyUsage){

		Object[] array = certs.toArray();
		for(int i=array.length-1; i >= 0; i--){
			X509Certificate cert = (X509Certificate)array[i];
			boolean match = true;
			boolean[] keyUsageInCert = cert.getKeyUsage();
			// bit 2 = signature, bit 1 = encryption
			if(keyUsageInCert[0] != ((keyUsage & 2) != 0)){
				match = false;
			}
			// Both flags must agree in both directions. For example, a request with bits 2 matches
			// a certificate with signature set and encipherment clear, but not one with both set.
			if(keyUsageInCert[3] != ((keyUsage & 1) != 0)){
				match = false;
			}
			if(match){
				return cert;
			}
		}
		// Reached only when certificates exist but none has the requested usage pair; the
		// XkmsException reaches callers unchecked.
		String errorMes = "Corresponding certificate(s) found but KeyUsage mismatch";
		System.err.println(
			"Register: "+errorMes);
		throw new XkmsException(errorMes);
	}

}
