package com.ibm.xml.xkms.impl;

import com.tivoli.pki.base.PkPipe;
import com.tivoli.pki.beans.PkDbMgr;
import com.tivoli.pki.beans.PkEeTableMgr;
import com.tivoli.pki.beans.PkKeyStore;
import com.tivoli.pki.beans.PkTcpClient;
import com.tivoli.pki.config.PkConfig;
import com.tivoli.pki.pklog.PkLog;
import com.tivoli.pki.util.PkConnector;

/**
 * Command-line certificate request; argv must hold subject, alias and iafile in that order.
 */
public class CertRequest
{

	private final PkLog pklog = new PkLog();
	private final Object className = this;

	private final long TYPE_PUBLIC = 16384L;
	private final long TYPE_INFO = 1L;
	private final long TYPE_ERR = 4L;
	
	// CertRquest(String[] argv) is simple wrapper of runTest
    public CertRequest(String[] argv) {
		// These are static fields, so they are shared by every request in the process and must be
		// set before runTest; main serves one request at a time.
		PkEe.subject = argv[0];
		PkEe.alias = argv[1];
		PkEe.iafile = argv[2];
		runTest();
	}
	// runTest provides a demonstration of application certificate request flow
	public void runTest()
	{
	    try
		{
			pklog.text(9, TYPE_PUBLIC, className, "runTest", "RA_HOST={0}", PkConfig.RA_HOST);
			pklog.text(9, TYPE_PUBLIC, className, "runTest", "RA_CMP_PORT={0}", new Integer(com.tivoli.pki.config.PkConfig.RA_CMP_PORT));
	        PkTcpClient client =
				new PkTcpClient(PkConfig.RA_HOST,
								PkConfig.RA_CMP_PORT,
								PkConfig.RA_CMP_FMT, 1);
			// The keystore file is resolved under the "com.ibm.xml.xkms.javapki.path" property; a
			// missing property yields the text "null" as a path prefix.
			String javapkiPath = XkmsProperty.getInstance().getString("com.ibm.xml.xkms.javapki.path");
	        PkConnector.connect(
	            new PkEe(
					PkConfig.EE_DEFAULT_SUFFIX, // String filenamePrefix
					PkConfig.EE_DEFAULT_ISSUER, // String issuerDN
					PkConfig.EE_KEYSTORE_TYPE,  // String keystoreProvider
					javapkiPath + "/" + PkConfig.EE_KEYSTORE_FILENAME,               // String keystoreFilename
					PkConfig.EE_KEYSTORE_PWD    // String keystorePassword
					),
				new PkPipe [] {
					new PkDbMgr(
						PkConfig.EE_DB_DRIVER,  // String dbDriver
						PkConfig.EE_DB_NAME,    // String dbName
						PkConfig.EE_DB_ID,          // String dbId
						PkConfig.EE_DB_PWD,       // String dbPass
						PkConfig.EE_DB_MAX_CONNS  // int dbMaxConnections
						),
					new PkKeyStore(
						PkConfig.EE_KEYSTORE_TYPE,  // String keystoreProvider
						javapkiPath + "/" + PkConfig.EE_KEYSTORE_FILENAME,        // String keystoreFilename
						PkConfig.EE_KEYSTORE_PWD    // String keystorePassword
						),
					new PkEeTableMgr(
						PkConfig.EE_HDR_TABLENAME   // String eeHdrTableName
						),
					client
					}
				).run();
	    }
	    catch (Exception e)
		{
			pklog.exception(TYPE_ERR, className, "runTest()", e);
	    	e.printStackTrace();
	    }
	}

    /**
     * Exactly three arguments are required; otherwise it prints a message and exits without a
     * request.
     */
    public static synchronized void main(String[] argv)
	{
		if(argv.length != 3){
			System.err.println("CertRequest: Parameters incorrect");
			return;
		}
		new CertRequest(argv);
    }
}
