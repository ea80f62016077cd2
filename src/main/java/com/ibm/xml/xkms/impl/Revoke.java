package com.ibm.xml.xkms.impl;

import com.tivoli.pki.base.PkPipe;
import com.tivoli.pki.beans.PkDbMgr;
import com.tivoli.pki.beans.PkEeTableMgr;
import com.tivoli.pki.beans.PkKeyStore;
import com.tivoli.pki.beans.PkTcpClient;
import com.tivoli.pki.config.PkConfig;
import com.tivoli.pki.pklog.PkLog;
import com.tivoli.pki.util.PkConnector;
import com.tivoli.pki.util.PkConvert;

import java.math.BigInteger;

/**
 * Command-line tool that revokes a certificate by serial number. It passes serial, alias and
 * password to PkEeRevoke through static fields.
 */
public class Revoke {
	private final PkLog pklog = new PkLog();
 	private final Object className = this;
	// TYPE flags
	private final long TYPE_PUBLIC = 16384L;
	private final long TYPE_INFO = 1L;
	private final long TYPE_ERR = 4L;

/**
 * Revoke constructor: reads serial number, alias and password, then runs the pipeline.
 */
public Revoke(String [] argv) {
	super();

	// get serial number
	String serialNumber = argv[0];
	try {
		if (serialNumber.startsWith("0x") || serialNumber.startsWith("0X")) {
			  serialNumber  = (new Integer(PkConvert.toInt(serialNumber))).toString();
		}
	} catch (Exception e) {
		System.err.println("Revoke: Error in serial number ");
		// On a bad hex serial, the PkEeRevoke fields are left untouched and no pipeline runs.
		return;
	}
	// These static fields must be set before runTest, since the pipeline is built after this.
	PkEeRevoke.serialNumber = new BigInteger(serialNumber);
	// get security password
	PkEeRevoke.password = argv[2];
	// get alias of certificate in keystore
	PkEeRevoke.alias = argv[1];
	// call test driver
	runTest();
}

/**
 * Run the test. This method sets up the pipeline, connects the processing
 * elements, then kicks it off by calling run.
 */
public void runTest() {
	try {
		// Configuration is logged at level 9 with TYPE_PUBLIC before connecting.
		pklog.text(9, TYPE_PUBLIC, className, "runTest", "RA_HOST={0}", PkConfig.RA_HOST);
		pklog.text(9, TYPE_PUBLIC, className, "runTest", "RA_CMP_PORT={0}", new Integer(PkConfig.RA_CMP_PORT));
		PkTcpClient client = new PkTcpClient(PkConfig.RA_HOST, PkConfig.RA_CMP_PORT, PkConfig.RA_CMP_FMT, 1);

		String javapkiPath = XkmsProperty.getInstance().getString("com.ibm.xml.xkms.javapki.path");
		// The same keystore path, joined with "/", is given to both PkEeRevoke and PkKeyStore.
		PkConnector.connect(new PkEeRevoke(
			PkConfig.EE_DEFAULT_SUFFIX, PkConfig.EE_DEFAULT_ISSUER,
			PkConfig.EE_KEYSTORE_TYPE, javapkiPath + "/" + PkConfig.EE_KEYSTORE_FILENAME, PkConfig.EE_KEYSTORE_PWD),   
		         new PkPipe[] { 
				new PkDbMgr(
					       PkConfig.EE_DB_DRIVER, 
					       PkConfig.EE_DB_NAME, 
					       PkConfig.EE_DB_ID, 
					       PkConfig.EE_DB_PWD,
					       PkConfig.EE_DB_MAX_CONNS),
				new PkKeyStore(
					       PkConfig.EE_KEYSTORE_TYPE,
					       javapkiPath + "/" + PkConfig.EE_KEYSTORE_FILENAME, PkConfig.EE_KEYSTORE_PWD),
				new PkEeTableMgr(PkConfig.EE_HDR_TABLENAME),
				client
			       }).run();
	} catch (Exception e) {
    		// Errors are logged and printed, never rethrown, so the constructor returns normally.
    		pklog.exception(TYPE_ERR, className, "runTest()", e);
    		e.printStackTrace();
	}
} // runTest

/**
 * Entry point: expects serial number, alias and password.
 */
public static synchronized void main(String [] argv) {
	// Arguments in order: serial number, alias, password.
	if (argv.length != 3) {
		System.err.println("Revoke: Parameters incorrect");
	} else {
		new Revoke(argv);
	}
} // main
} // class Revoke
