/*
 * Requests a new certificate from a CA by raising events from an active source. The constructor
 * opens the keystore file, or creates and saves an empty one when the file is missing. run reads
 * the public static settings, which must be set before it is called, and takes the reference
 * number and pass phrase from the IA file when that file exists. It then builds an initial
 * certificate request through PkCert and propagates it, followed by a confirmation request for the
 * same alias and password.
 */
package com.ibm.xml.xkms.impl;

import com.tivoli.pki.base.PkActiveSource;
import com.tivoli.pki.base.PkAttrs;
import com.tivoli.pki.base.PkCertReqEvent;
import com.tivoli.pki.base.PkConfReqEvent;
import com.tivoli.pki.base.PkConstants;
import com.tivoli.pki.base.PkException;
import com.tivoli.pki.base.PkInitReqEvent;
import com.tivoli.pki.config.PkConfig;
import com.tivoli.pki.pklog.PkLog;
import com.tivoli.pki.util.PkCert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

	class PkEe extends PkActiveSource implements PkConstants
	{

		private final long TYPE_PUBLIC = 0x00004000;
		private final long TYPE_INFO = 0x00000001;
		private final long TYPE_ERR = 0x00000004;
		
		public static String subject;
		public static String alias;
		public static String refNumber;
		public static String passPhrase;
		public static String iafile;
		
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

		public PkEe(String newsuffix, String newIssuer, String
		storeType, String newfilename, char [] newpwd)
			throws IOException, GeneralSecurityException, PkException {

			pklog.text(1, TYPE_PUBLIC, className, "PkEeTui", "Begin");
			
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
				// Only GeneralSecurityException is logged and wrapped in PkException, and other
				// IOExceptions from loading or saving propagate unchanged.
				kstore = KeyStore.getInstance(storeType,"IBMJCE");
				try {
					inp = new FileInputStream(newfilename);
					try { kstore.load( inp, newpwd); } finally { inp.close(); }
					pklog.text(1, TYPE_PUBLIC, className, "PKEeTui", "loading keystore {0}", newfilename);
				}
				catch (FileNotFoundException e){
					// We need to make one
					pklog.text(1, TYPE_PUBLIC, className, "PkEeTui", "create new store");
					// A missing file yields an empty store that is written straight back to the
					// same path with the given password, so a later load finds it.
					kstore.load( null, newpwd);
					FileOutputStream file = new FileOutputStream(newfilename);
					kstore.store(file, newpwd);
					file.close();					
				}
			}
			catch (GeneralSecurityException e){
				pklog.messageException(TYPE_PUBLIC, className, "PkEeTui", e);
				throw (new PkException(e));
			}
		}
		

		// This is the main runnable body
		public void run()
		{
			
			// Request values, taken from the static settings
			final String keyType = "RSA";
			
			String subject = PkEe.subject;
			
			final String domain = PkConfig.CA_NAME;
			// Key usage list, chosen by the alias suffix and ended by null
			String keyUsage[] = new String[6]; 
			
			// The alias suffix picks the key usages, and a null entry ends the list: "-sig" gives
			// digital_signature, "-enc" gives data_encipherment, "-sigenc" gives both, and
			// anything else gives digital_signature. PkEe.alias must be non-null here.
			if (PkEe.alias.endsWith("-sig") ) {
				keyUsage[0] = "digital_signature";			
				keyUsage[1] = null;
			} else if (PkEe.alias.endsWith("-enc") ) {
				keyUsage[0] = "data_encipherment";			
				keyUsage[1] = null;
			} else if (PkEe.alias.endsWith("-sigenc") ){
				keyUsage[0] = "digital_signature";
				keyUsage[1] = "data_encipherment";
				keyUsage[2] = null;
			}
			else {
				keyUsage[0] = "digital_signature";
				keyUsage[1] = null;
			}
			
			final String email = "email=test";
			// Must run before the next two reads, because readIAFile overwrites the static
			// refNumber and passPhrase; when the file is absent they keep their earlier values.
			readIAFile(iafile);
			final String refNumber = PkEe.refNumber;
			final String passPhrase = PkEe.passPhrase;

			String results = null;
		    
		    pklog.text(1, TYPE_PUBLIC, className, "makeCertReq", "set validity period");

		    //convert the validity period to the correct string for certReq
		    //set validity period to 6 months   
		    long tmp = 6;  
		    // Six 31-day months in milliseconds: 6 × 31 × 24 × 60 × 60 × 1000 = 16,070,400,000,
		    // which is beyond int range, so a long is used and then passed on as a decimal string.
		    tmp *= 31;   //days
		    tmp *= 24;   //hours
		    tmp *= 60;   //mins
		    tmp *= 60;   //secs
		    tmp *= 1000; //msecs
		    
		    results = Long.toString(tmp);
		    
		   
			pklog.text(1, TYPE_PUBLIC, className, "makeCertReq", "results {0}", results);

			String alias = PkEe.alias;
			String pwd = new String(keyStorePwd);   // the keystore password also protects its private key
			PkCert pkcert;
			PkAttrs attrs=new PkAttrs();   // attributes
			
			pkcert = new PkCert();
			

			// Submit the cert request
			String[]  values =  {subject,domain,email,alias,pwd,keyType,refNumber,passPhrase,results,null}; 
			PkCertReqEvent req;
			try {
			// The values are positional: subject, CA name, email, alias, password, key type,
			// reference number, pass phrase, validity, then a null terminator.
			attrs =pkcert.initialCertRequest(values, keyUsage, null, null);
			// Get cert by sending cert request to CA
			req = new PkInitReqEvent(this, null, attrs);
			System.err.println("CertRequest: Certificate request sent to CA");
			propagate(req);
			System.err.println("CertRequest: Certificate request processed by CA");
			}
			catch (Exception e) {
		    pklog.text(1, TYPE_PUBLIC, className, "PkEe", "Exception thrown from pkcert.initialCertRequest");
			e.printStackTrace();
			// A failed certificate request ends run without sending the confirmation.
			return;
			}

			pklog.text(1, TYPE_PUBLIC, className, "PkEeTui", "propagated cert-request");

			// The confirmation needs only the alias and password plus a fresh PkCert; if it fails,
			// the error is printed and run still logs the conf-request line.
			values = new String[]{alias,pwd}; 
			pkcert = new PkCert();
			try {
			PkConfReqEvent req1 = new PkConfReqEvent(this, null, pkcert.confRequest(values));
			propagate(req1);
			}
			catch (Exception e) {
		    pklog.text(1, TYPE_PUBLIC, className, "PkEe", "Exception may be from pkcert.ConfRequest");
			e.printStackTrace();
			}

			pklog.text(1, TYPE_PUBLIC, className, "PkEeTui", "propagated conf-request");
		}
		
		private void readIAFile(String fileName)
		 {
		  // Create a file object.
		  File tstFile = new File(fileName);
		 
		  // Only read the file if it exists; a read error ends the program.
		  if( tstFile.exists() )
		   {
			try {
				pklog.text(1, TYPE_PUBLIC, className, "makeCertReq", "file found now processing");
				  // Create a reader.
				  BufferedReader myRdr = new BufferedReader(new FileReader(fileName));
				  
				  // read the file
				  String lineData = null;
	
				  // Expects the reference number on the first line and the pass phrase on the
				  // second. A file with fewer lines makes new String(null) throw, and that
				  // exception, like any read error, exits the process with status 1.
				  lineData = myRdr.readLine();
				  refNumber = new String(lineData);
	 
				  lineData = myRdr.readLine();
				  passPhrase = new String( lineData);
				  
				  myRdr.close();
			} catch (Exception e) {	
				System.err.println("CertRequest: Problem reading IAFile. Exiting");
				System.exit(1);
			}
		   }

		}


}
