/*
 * Drives one certificate request from an end entity to a CA through the event chain of its
 * active-source base class. A constructor fixes the mode and loads or creates the key store, and
 * run then sends either an initial certificate request followed by a confirmation, or a
 * cross-certificate request. Request data comes from public static fields that callers must set
 * before run, and readIAFile may overwrite refNumber and passPhrase from a file. The key store
 * password is also copied into the request values.
 */
package com.ibm.xml.xkms.impl;

import com.ibm.security.cmp.PKIMessage;
import com.ibm.security.x509.KeyIdentifier;
import com.ibm.security.x509.X509Key;
import com.tivoli.pki.base.PkActiveSource;
import com.tivoli.pki.base.PkAttrs;
import com.tivoli.pki.base.PkCertRepEvent;
import com.tivoli.pki.base.PkCertReqEvent;
import com.tivoli.pki.base.PkConfReqEvent;
import com.tivoli.pki.base.PkConstants;
import com.tivoli.pki.base.PkException;
import com.tivoli.pki.base.PkInitReqEvent;
import com.tivoli.pki.base.PkXcerRepEvent;
import com.tivoli.pki.base.PkXcerReqEvent;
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
import java.security.PublicKey;
import java.security.cert.X509Certificate;


class PkEeDriver extends PkActiveSource implements PkConstants {

   private final long TYPE_PUBLIC = 0x004000L;
   private final long TYPE_INFO   = 0x000001L;
   private final long TYPE_ERR    = 0x000004L;
   public static String subject = null;
   public static String alias = "";
   public static String refNumber = null;
   public static String passPhrase = null;
   public static String iafile = null;
	/**
	 * Public key placed in the initial certificate request; certReq wraps it in an X509Key, so it
	 * must be set before a CERT_REQUEST run.
	 */
	public static PublicKey pubKey = null;
	private final String defaultSuffix;
   private final String defaultIssuer;
   private final BufferedReader rdr;
	private static BigInteger BIG_ONE = BigInteger.valueOf(1);
	private final String keyStoreType;
	private final String    fileName;
	private final char []   keyStorePwd;
	private KeyStore kstore = null;
   private final int pkActiveOID;
	/**
	 * CA certificate handed to the cross-certificate request; outFileName is set by the
	 * cross-certificate constructor and passed as the last request value.
	 */
	public static X509Certificate requesterCaCert = null;
	public static String outFileName = null;
	
   private final PkLog pklog = new PkLog();
	/**
	 * Passed to every log call as the source object.
	 */
	private final Object className = this;
  
	/**
	 * Modes stored in pkActiveOID by the constructors and dispatched by run.
	 */
	private final static int CERT_REQUEST    = 0;
  	private final static int XCERT_REQUEST   = 1;
  	

     /**
      * Sets up an initial certificate request: fixes the mode to CERT_REQUEST and loads the key
      * store, creating an empty one if the file is missing.
      */
     public PkEeDriver(String defaultSuffix, String defaultIssuer, 
								String keyStoreType, String fileName, char[] keyStorePwd)
	  throws IOException, GeneralSecurityException, PkException {
		pklog.text(1, TYPE_PUBLIC, className, "PkEeDriverTui", "Begin");
		pkActiveOID  = CERT_REQUEST;		
      this.defaultSuffix = defaultSuffix;
      this.defaultIssuer = defaultIssuer;
      rdr = new BufferedReader(new InputStreamReader(System.in));
		this.keyStoreType = keyStoreType;
		this.fileName     = fileName;
      this.keyStorePwd  = keyStorePwd;

		kstore = null;
		loadStore(keyStoreType, fileName); 
   }


   /**
    * Sets up a cross-certificate request; the static outFileName is assigned only after loadStore
    * returns, so a store failure leaves it unchanged.
    */
   public PkEeDriver(String defaultSuffix, String defaultIssuer,
                             String keyStoreType, String fileName, char[] keyStorePwd,
                             String outputFileNameOfRequesterCaCert)
    throws IOException, GeneralSecurityException {
      pklog.text(1, TYPE_PUBLIC, className, "PkEeDriverTui", "Begin");
		pkActiveOID  = XCERT_REQUEST;
      this.defaultSuffix = defaultSuffix;
      this.defaultIssuer = defaultIssuer;
      rdr = new BufferedReader(new InputStreamReader(System.in));
      this.keyStoreType = keyStoreType;
      this.fileName     = fileName;
      this.keyStorePwd  = keyStorePwd;

      kstore = null;
      loadStore(keyStoreType, fileName);
		outFileName = outputFileNameOfRequesterCaCert;
   }



	/**
	 * Loads the store with the provider named IBMJCE using keyStorePwd. When the file is missing
	 * it initialises an empty store and writes it to fileName so later runs find it; any other
	 * failure, such as a wrong password, propagates to the caller.
	 */
	public void loadStore(String keyStoreType, String fileName)
		throws IOException, GeneralSecurityException  {

		FileInputStream inp = null;
       try {
		   kstore = KeyStore.getInstance(keyStoreType, "IBMJCE");
			inp = new FileInputStream(fileName);
			// The input is closed even if load throws.
			try { kstore.load (inp, keyStorePwd); } finally { inp.close(); }
			pklog.text(1, TYPE_PUBLIC, className, "PkEeDriverTui", "loading keystore {0}", fileName);
		}catch (FileNotFoundException e) {
			pklog.text(1, TYPE_PUBLIC, className, "PkEeDriverTui", "create new store");
			kstore.load(null, keyStorePwd);
			FileOutputStream file = new FileOutputStream(fileName);
			kstore.store(file, keyStorePwd);
			file.close();
      }
	}
   

   /**
    * Dispatches on the mode fixed by the constructor; any other value only prints a message.
    */
   public void run() {
		switch(pkActiveOID) {
			case CERT_REQUEST :  certReq();
									   break;
			case XCERT_REQUEST:  xcertReq();
									   break;
			default:			System.out.println("Wrong opType"); 
									break;
		}

   }


	/**
	 * Builds the request values, sends them as an init-request event and takes the reply returned
	 * by propagate, then sends a confirmation built from the reply header and its sender key
	 * identifier. If the first step throws, the method returns without a confirmation; a failure
	 * in the confirmation is logged and the method still finishes.
	 */
	public void certReq()  {
		String keyType = "RSA";
		X509Key publicKey = new X509Key(pubKey);


      	String subject = PkEeDriver.subject;
      	String domain = PkConfig.CA_NAME;
      	String []keyUsage = processKeyUsage(alias);
    		String email = alias.concat("@pki.example");
			// Must run before the two reads below, because it may replace the static refNumber and
			// passPhrase with the file's first two lines.
			readIAFile(iafile);
      	String refNumber = PkEeDriver.refNumber;
      	String passPhrase = PkEeDriver.passPhrase;
			pklog.text(1, TYPE_PUBLIC, className, "makeCertReq", "set validity period");
			// validity period: six 31-day months, in milliseconds
			long tmp = 6;
			
			// Long arithmetic: 6*31*24*60*60 = 16,070,400 seconds, then times 1000 gives
			// 16,070,400,000 ms, passed on as a decimal string.
			tmp = (tmp*31*24*60*60);
			tmp *= 1000;

		String results = Long.toString(tmp);

		pklog.text(1, TYPE_PUBLIC, className, "makeCertReq", "results {0}", results);
	 	 
		String alias = PkEeDriver.alias;
		String pwd = new String(keyStorePwd);

		PkAttrs attrs = new PkAttrs();

      PkCert pkcert = new PkCert();
		// Positional values read by initialCertRequest; the last slot, which carries the output
		// file name in the cross-certificate case, is null here.
		String[] values = {subject, domain, email, alias, pwd, 
		           			  keyType, refNumber, passPhrase, results, null};
				PKIMessage msg=null;

				try {

					attrs = pkcert.initialCertRequest(values,keyUsage,publicKey,null);
					PkCertReqEvent req = new PkInitReqEvent(this,null,attrs);
					System.err.println("CertRequestWithKey: Certificate request sent to CA" );

					PkCertRepEvent repTmp = (PkCertRepEvent) propagate(req);

					System.err.println("CertRequestWithKey: Certificate request processed by CA" );
					msg = (PKIMessage) repTmp.getMsg();
				} catch(Exception e) {
					pklog.text(1, TYPE_PUBLIC, className, "PkEeDriver",
								  "Exception thrown from pkcert.initialCertRequest");
					e.printStackTrace();
					return;
				}

				pklog.text(1, TYPE_PUBLIC, className, "PkEeDriverTui", "propagated cert-request");
	
				// The confirmation is built from only the alias and the store password.
				values = new String[]{alias,pwd};
				pkcert = new PkCert();
				try {
					KeyIdentifier kid = msg.getHeader().getSenderKID();
					PKIMessage msg1 = pkcert.getConfMessage(msg.getHeader(), kid,passPhrase);
					PkConfReqEvent req = new PkConfReqEvent(this, msg1, pkcert.confRequest(values));
					propagate(req);
				} catch(Exception e) {
					pklog.text(1, TYPE_PUBLIC, className, "PkEeDriver",
								  "Exception may be from pkcert.ConfRequest");
					e.printStackTrace();
				}
				pklog.text(1, TYPE_PUBLIC, className, "PkEeDriverTui", "propagated conf-request");
	}


	/**
	 * Same flow for a cross-certificate request, using requesterCaCert and outFileName, with no
	 * key usage or public key and no confirmation step; after an exception it still logs that the
	 * request was propagated.
	 */
	public void xcertReq()  {

      String keyType = "RSA";

   	String subject = PkEeDriver.subject;
   	String domain = PkConfig.CA_NAME;
		String email = alias.concat("@pki.example");
		readIAFile(iafile);
   	String refNumber = PkEeDriver.refNumber;
   	String passPhrase = PkEeDriver.passPhrase;
		pklog.text(1, TYPE_PUBLIC, className, "makeCertReq", "set validity period");
		// validity period: six 31-day months, in milliseconds
		long tmp = 6;
		
		tmp = (tmp*31*24*60*60);
		tmp *= 1000;

  		String results = Long.toString(tmp);

		pklog.text(1, TYPE_PUBLIC, className, "makeCertReq", "results {0}", results);
		String alias = PkEeDriver.alias;
		String pwd = new String(keyStorePwd);

		PkAttrs attrs = new PkAttrs();

      PkCert pkcert = new PkCert();
		String[] values = {subject, domain, email, alias, pwd, 
		           			  keyType, refNumber, passPhrase, results, outFileName};
				PKIMessage msg=null;
				try {
					attrs = pkcert.xCertRequest(values, requesterCaCert);
					PkXcerReqEvent req = new PkXcerReqEvent(this,null,attrs);
					System.out.println("XCertRequest: Cross-Certificate request sent to CA" );

					PkXcerRepEvent repTmp = (PkXcerRepEvent) propagate(req);

					System.out.println("XCertRequest: Cross-Certificate request processed by CA" );
					msg = (PKIMessage) repTmp.getMsg();
				} catch(Exception e) {
					pklog.text(1, TYPE_PUBLIC, className, "PkEeDriver",
								  "Exception thrown from pkcert.xCertRequest");
					e.printStackTrace();
				}

				pklog.text(1, TYPE_PUBLIC, className, "PkEeDriverTui", "propagated xcert-request");
	
	}


	


	/**
	 * Does nothing if the file does not exist. Otherwise the first line becomes refNumber and the
	 * second passPhrase; any read error, including a missing line, prints a message and ends the
	 * process with status 1.
	 */
	private void readIAFile(String fileName) {
		File tstFile = new File(fileName);
		if(tstFile.exists()) {
			try {
				pklog.text(1, TYPE_PUBLIC, className, "makeCertReq", 
							  "file found now processing");
         	final BufferedReader myRdr = new BufferedReader(
         	                            new FileReader(fileName));
				String lineData = myRdr.readLine();
				refNumber = new String(lineData);
				passPhrase = new String(myRdr.readLine());
				myRdr.close();
			} catch(Exception e) {
				System.err.println("CertRequestWithKey: Problem reading IAFile. Exiting");
				System.exit(1);
			}
		}
	}

	/**
	 * Maps the alias suffix to key usages in a six-slot array whose list ends at the first null:
	 * -sig gives digital_signature, -enc data_encipherment, -sigenc both, anything else
	 * digital_signature. For example "user-sigenc" does not end with "-enc", so it reaches the
	 * third branch.
	 */
	private String []processKeyUsage(String alias) {

      String []keyUsage = new String[6];
	   if(alias.endsWith("-sig") == true) {
         keyUsage[0] = "digital_signature";
         keyUsage[1] = null;
      } else if( alias.endsWith("-enc") == true ) {
         keyUsage[0] = "data_encipherment";
         keyUsage[1] = null;
      } else if( alias.endsWith("-sigenc") == true ) {
         keyUsage[0] = "digital_signature";
         keyUsage[1] = "data_encipherment";
			keyUsage[2] = null;
      } else {
         keyUsage[0] = "digital_signature";
         keyUsage[1] = null;
      }
		return keyUsage;
	}


}
