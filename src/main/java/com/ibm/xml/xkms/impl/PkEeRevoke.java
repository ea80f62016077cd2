/*
 * Revokes a certificate held in a local keystore by raising a revocation event from an active
 * source. The constructor opens the keystore file, or creates and saves an empty one when it is
 * missing. run reloads the store, reads the private key and certificate stored under the static
 * alias and password, takes the subject key identifier from the certificate, and propagates the
 * request that PkCert.revoRequest builds from them. The public static issuer, alias, password and
 * serialNumber must be set before run is called.
 */
package com.ibm.xml.xkms.impl;

import com.ibm.security.x509.KeyIdentifier;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.X509CertImpl;
import com.tivoli.pki.base.PkActiveSource;
import com.tivoli.pki.base.PkConstants;
import com.tivoli.pki.base.PkException;
import com.tivoli.pki.base.PkRevoReqEvent;
import com.tivoli.pki.pklog.PkLog;
import com.tivoli.pki.util.PkCert;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

	class PkEeRevoke extends PkActiveSource implements PkConstants
	{

		private final long TYPE_PUBLIC = 0x00004000;
		private final long TYPE_INFO = 0x00000001;
		private final long TYPE_ERR = 0x00000004;
		
		public static String issuer;
		public static String alias;
		public static String password;
		public static BigInteger serialNumber;
		
		private final String defaultSuffix;
		private final String defaultIssuer;
		
		private final BufferedReader rdr;

		private static BigInteger BIG_ONE = BigInteger.valueOf(1);

		private final String keyStoreType;
		private final String fileName;
		private final char [] keyStorePwd;
		private KeyStore kstore = null;

		private final PkLog pklog = new PkLog();
		private final Object className = this;

		public PkEeRevoke(String newsuffix, String newIssuer, String
		storeType, String newfilename, char [] newpwd)
			throws IOException, GeneralSecurityException, PkException {
			
			pklog.text(1, TYPE_PUBLIC, className, "PkEe1Tui", "Begin");
			
			// Set default file name suffixes
			defaultSuffix = newsuffix;

			defaultIssuer = newIssuer;

			// setup System.in for reading
			rdr = new BufferedReader( new InputStreamReader(System.in));

			// setup keystore
			keyStoreType = storeType;
			fileName = newfilename;
			keyStorePwd = newpwd;
			kstore = null;

			FileInputStream inp = null;
			
			try {
				// Only GeneralSecurityException is logged and wrapped in PkException; a missing
				// file instead yields a new empty store saved to the same path.
				kstore = KeyStore.getInstance(storeType,"IBMJCE");
				try {
					inp = new FileInputStream(newfilename);
					try { kstore.load( inp, newpwd); } finally { inp.close(); }
					pklog.text(1, TYPE_PUBLIC, className, "PkEe1Tui", "loading keystore {0}", newfilename);
				}
				catch (FileNotFoundException e){
					// We need to make one
					pklog.text(1, TYPE_PUBLIC, className, "PkEe1Tui", "create new store");
					kstore.load( null, newpwd);
					FileOutputStream file = new FileOutputStream(newfilename);
					kstore.store(file, newpwd);
					file.close();					
				}
			}
			catch (GeneralSecurityException e){
				pklog.messageException(TYPE_PUBLIC, className, "PkEe1Tui", e);
				throw (new PkException(e));
			}
		}
		

		// This is the main runnable body
		public void run()
		{
			
			// Request values, taken from the static settings
			final String issuer = PkEeRevoke.issuer;
			final BigInteger bi = PkEeRevoke.serialNumber;
			final String keyType = "rsa";
			final int intReason = 1;
			String alias = PkEeRevoke.alias;
			String pwd = PkEeRevoke.password;	
		    String initAlias = alias;
			String initPwd = pwd;
			
			// Reads the store from the file again, so entries written there after construction are
			// visible to the lookups below.
			reloadStore();
			PrivateKey pK = null;
			X509CertImpl ctmp = null;
			
			// Read the private key for the alias from the keystore
		    try {
			pklog.text(2, TYPE_PUBLIC, className, "PkEe1Tui", "Try reading private key from the key store");
	        // The key is unlocked with the static password, not the keystore password. If this
	        // fails the error is only logged, and a null key goes into the request.
	        pK = (PrivateKey) kstore.getKey(alias, pwd.toCharArray());
	        pklog.text(1, TYPE_PUBLIC, className, "PkEe1Tui", "######## From PkEe1Tui...Able to read private key from keystore");
			}
	        catch(Exception e) {
				pklog.message(1L, className, "Revoke", "UNABLETOREADPRIVATEKEYFROMKEYSTORE");
				pklog.text(2, TYPE_PUBLIC, className, "Revoke", "######## From Revoke...Could not read private key from keystore");
            }
		
	        try {			
			// A store entry of another certificate class fails the cast and is caught, which
			// leaves ctmp null so the check below ends run.
			ctmp = (X509CertImpl)kstore.getCertificate(alias);
			}
		    catch(Exception e) {
				pklog.message(1L, className, "Revoke", "UNABLETOREADPRIVATEKEYFROMKEYSTORE");
				pklog.text(2, TYPE_PUBLIC, className, "Revoke", "######## From Revoke...Could not read private key from keystore");
            }		
		    
		    if(ctmp == null)
			 {
				 System.err.println("Revoke: Certificate not found for alias "+alias);
				 System.err.println("Revoke: Please check the keystore Eestore to make sure the alias exists in the keystore");
				 System.err.println("Revoke: Program exiting");
				 return;
			 }
		    
		    SubjectKeyIdentifierExtension ski = null;
			KeyIdentifier ki = null;
		    try {
		     // Any exception while reading the extension or its key_id ends run with a message and
		     // sends no request.
		     ski = (SubjectKeyIdentifierExtension)ctmp.get("x509.info.extensions.SubjectKeyIdentifier");
	         ki = (KeyIdentifier)ski.get("key_id");
		    }
		    catch (Exception e)
			{
		   	  System.err.println("Revoke: Certificate parsing exception when trying to get subjectkeyidentifier");
		   	  return;
			}

	  		// Submit the request to the CA for processing
			Object[] items = { bi, issuer, new Integer(intReason), pK, ctmp, ki, keyType, alias, pwd, initAlias, initPwd, null };
			// The items are positional: serial number, issuer, reason code 1, private key,
			// certificate, key identifier, key type, alias, password, the same alias and password
			// again as the initial values, and a null terminator.
			PkCert pkcert = new PkCert();
			try {
			   propagate(new PkRevoReqEvent(this, null, pkcert.revoRequest(items)));
			   // Printed only when propagate returns without throwing; otherwise the stack trace
			   // is printed instead.
			   System.err.println("Revoke: Certificate has been revoked");
			}
			catch(Exception e) {
		    	e.printStackTrace();
			}
	              
		}
		      

		/**
		 * Replaces kstore with a new instance loaded from fileName using the keystore password,
		 * and creates and saves an empty store if the file is missing. Any exception, including a
		 * provider or I/O failure, is logged and followed by PkLog.assert_(false).
		 */
		public void reloadStore(){

			FileInputStream inp = null;
			
			try {
				kstore = KeyStore.getInstance(keyStoreType,"IBMJCE");
				try {
					inp = new FileInputStream(fileName);
					try { kstore.load( inp, keyStorePwd); } finally { inp.close(); }
				}
				catch (FileNotFoundException e){
					// We need to make one
					pklog.text(2, TYPE_PUBLIC, className, "reloadStore", "create new store");
					kstore.load( null, keyStorePwd);
					FileOutputStream file = new FileOutputStream(fileName);
					kstore.store(file, keyStorePwd);
					file.close();
				}
			}
			catch (Exception e){
				pklog.messageException(TYPE_PUBLIC, className, "reloadStore", e);
				PkLog.assert_(false);
			}
		}
		
}
