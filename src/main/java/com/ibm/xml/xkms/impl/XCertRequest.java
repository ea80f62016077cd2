package com.ibm.xml.xkms.impl;

import com.tivoli.pki.base.PkPipe;
import com.tivoli.pki.beans.PkDbMgr;
import com.tivoli.pki.beans.PkEeTableMgr;
import com.tivoli.pki.beans.PkImportCert;
import com.tivoli.pki.beans.PkKeyStore;
import com.tivoli.pki.beans.PkTcpClient;
import com.tivoli.pki.config.PkConfig;
import com.tivoli.pki.pklog.PkLog;
import com.tivoli.pki.util.PkConnector;
import com.tivoli.pki.util.PkFromFile;

import java.security.Security;

/**
 * Command-line tool that requests a certificate. It passes the CA cert and input file to
 * PkEeDriver through static fields.
 */
public class XCertRequest {
	private final PkLog pklog = new PkLog();
 	private final Object className = this;
	// TYPE flags
	private final long TYPE_PUBLIC = 16384L;
	private final long TYPE_INFO = 1L;
	private final long TYPE_ERR = 4L;

	private String outFileName;
	// Certificate authority cert of the certificate the requester has
  	private String requesterCaCertFile = null;
  	
/**
 * XCertRequest constructor: reads the requester CA certificate, the input file
 * and the output file name, then runs the pipeline.
 */
public XCertRequest(String [] argv) {
	super();
	// get requester CA certificate
	try {
		// A certificate that cannot be read ends the whole JVM with status 1, even when this class
		// is constructed from another program.
		PkEeDriver.requesterCaCert  = PkFromFile.readCert(argv[0]);
	} catch (Exception e) {
		System.out.println("Could not read certificate from file "+argv[0]);
		System.exit(1);
	}
	// Static fields are read by the pipeline, so they must be set before runTest.
	PkEeDriver.iafile = argv[1];	
	outFileName = argv[2];
	
	// call EE driver
	runTest();
}

/**
 * Run the test. This method sets up the pipeline, connects the processing
 * elements, then kicks it off by calling run.
 */
public void runTest() {
	try {
		pklog.text(9, TYPE_PUBLIC, className, "runTest", "RA_HOST={0}", PkConfig.RA_HOST);
		pklog.text(9, TYPE_PUBLIC, className, "runTest", "RA_CMP_PORT={0}", new Integer(PkConfig.RA_CMP_PORT));
		PkTcpClient client = new PkTcpClient(PkConfig.RA_HOST, PkConfig.RA_CMP_PORT, PkConfig.RA_CMP_FMT, 1);

		// The keystore file name is used as configured, with no directory prefix. PkImportCert
		// sits between the table manager and the TCP client.
		PkConnector.connect(new PkEeDriver(
			PkConfig.EE_DEFAULT_SUFFIX, PkConfig.EE_DEFAULT_ISSUER,
			PkConfig.EE_KEYSTORE_TYPE, PkConfig.EE_KEYSTORE_FILENAME,
			PkConfig.EE_KEYSTORE_PWD, outFileName),
		         new PkPipe[] { 
				new PkDbMgr(
					       PkConfig.EE_DB_DRIVER, 
					       PkConfig.EE_DB_NAME, 
					       PkConfig.EE_DB_ID, 
					       PkConfig.EE_DB_PWD,
					       PkConfig.EE_DB_MAX_CONNS),
				new PkKeyStore(
					       PkConfig.EE_KEYSTORE_TYPE,
					       PkConfig.EE_KEYSTORE_FILENAME, PkConfig.EE_KEYSTORE_PWD),
				new PkEeTableMgr(PkConfig.EE_HDR_TABLENAME),
				new PkImportCert(),
				client
			       }).run();
	} catch (Exception e) {
    		pklog.exception(TYPE_ERR, className, "runTest()", e);
    		e.printStackTrace();
	}
} // runTest

/**
 * Entry point: expects the CA certificate file, the input file and the output file name.
 */
public static void main(String [] argv) {

	// The provider is added only when absent, at position 2, ahead of all but the first installed
	// provider.
	if (Security.getProvider("IBMJCE") == null)
		Security.insertProviderAt(new com.ibm.crypto.provider.IBMJCE(), 2);

	// Arguments in order: CA certificate file, input file, output file name.
	if (argv.length != 3) {
		System.err.println("CertRequest: Parameters incorrect");
	} else {
		new XCertRequest(argv);
	}
} // main
} // class XCertRequest
