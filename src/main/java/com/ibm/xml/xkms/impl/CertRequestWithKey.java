package com.ibm.xml.xkms.impl;

import com.tivoli.pki.base.PkPipe;
import com.tivoli.pki.beans.PkDbMgr;
import com.tivoli.pki.beans.PkEeTableMgr;
import com.tivoli.pki.beans.PkKeyStore;
import com.tivoli.pki.beans.PkTcpClient;
import com.tivoli.pki.config.PkConfig;
import com.tivoli.pki.pklog.PkLog;
import com.tivoli.pki.util.PkConnector;

import java.security.PublicKey;

/**
 * Certificate request that supplies an existing public key instead of a subject-only request.
 */
public class CertRequestWithKey
{

	private final PkLog pklog = new PkLog();
	private final Object className = this;

	private final long TYPE_PUBLIC = 16384L;
	private final long TYPE_INFO = 1L;
	private final long TYPE_ERR = 4L;
	
	// Sets up the request data for the end entity and runs runTest
    public CertRequestWithKey(String userName, String alias, String iafile, PublicKey publicKey) {
		// Static fields of PkEeDriver: invoke lets one caller at a time set them and run the
		// request.
		PkEeDriver.subject = userName;
		PkEeDriver.alias = alias;
		PkEeDriver.iafile = iafile;
		PkEeDriver.pubKey = publicKey;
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
			// The same keystore path is passed to both the end entity and the keystore pipe so
			// they work on one file.
			String javapkiPath = XkmsProperty.getInstance().getString("com.ibm.xml.xkms.javapki.path");
	        PkConnector.connect(
	            new PkEeDriver(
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
     * Failures are logged and printed, never thrown, so callers cannot tell whether the request
     * succeeded. Callers are served one at a time.
     */
    public static synchronized void invoke(String userName, String alias, String iafile, PublicKey publicKey)
	{
		new CertRequestWithKey(userName, alias, iafile, publicKey);
    }
}
