package com.ibm.xml.xkms.impl;

import com.ibm.xml.xkms.XkmsParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertStore;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;

/**
 * Builds a PKIX certificate path from trusted certificates in a directory and an LDAP certificate
 * store.
 */
public class ChainBuilder {

	private static boolean DEBUG = false;  // Should be 'false'
    private ChainBuilder() {
    	//no instances please.
    }

    /**
     * Returns null when the trusted-certificate directory cannot be listed; an existing but empty
     * directory gives an empty trust set, which PKIXBuilderParameters rejects.
     */
    static List buildCertificateChain(
		String dname, boolean[] keyUsage, XkmsParam param)
		throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
		, IOException, CertPathBuilderException, CertificateException
	{

		// 1. Set trusted Certs as a set of TrustAnchors beforehand:The set is used by setup PKIXParams and make
		// it a PKIXBuilderParams if the PKIX algorithm is specified.
		Set trusted = getTrustedSet(param);
		
		// If there is no trusted certificate installed, simply return null.
		if(trusted == null){
			return null;
		}

		// 2. Set CertSelector, including key-usage for the end-entity certificate.
		X509CertSelector target = new X509CertSelector(); 
		target.setSubject(dname); 
		// The key usage array restricts which end-entity certificates can match, besides the
		// subject name.
		target.setKeyUsage(keyUsage);
		
		// 3. Create a PKIXBuilderParams including trusted certificates and CertSelector
		PKIXBuilderParameters params = new PKIXBuilderParameters(trusted, target);

		// 4. Set parameter for CertStore, including LDAP hosts, and add it to PKIXParams.
		CertStore store = getCertStore(param);
		((PKIXParameters)params).addCertStore(store);

		// 5. Build a chain using PKIXParams
		CertPathBuilder builder = CertPathBuilder.getInstance("PKIX"); //no provider specified, use the highest priority provider

		if(DEBUG){
			System.err.println("*** Building:");
		}
		CertPathBuilderResult result = builder.build(params);
		if(DEBUG){
			System.err.println("*** Building done:");
		}
		return result.getCertPath().getCertificates();
    }

    private static CertStore getCertStore(XkmsParam param)
		throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
    	String host = param.getProperty("com.ibm.xml.xkms.directory.host");
    	String port = param.getProperty("com.ibm.xml.xkms.directory.port");
		LDAPCertStoreParameters lparams;
		// An absent or empty port uses the LDAPCertStoreParameters default port; a non-numeric
		// port throws NumberFormatException.
		if((port == null) || (port.length() == 0)){
			lparams = new LDAPCertStoreParameters(host);
		}
		else {
			lparams = new LDAPCertStoreParameters(host, Integer.parseInt(port));
		}
    	return CertStore.getInstance("LDAP", lparams);		
    }

    private static Set getTrustedSet(XkmsParam param) throws CertificateException
	{

		HashSet set = new HashSet();
		String trustedPath = param.getProperty("com.ibm.xml.xkms.trustcertspath");
		File dir = new File(trustedPath);
		String[] files = dir.list();
		if(files == null){
			if(DEBUG){
				System.err.println(trustedPath + " has no files.");
			}
			return null;
		}

		CertificateFactory cfactory = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < files.length; i++) {
			// Only names longer than four characters ending in ".cer" in any case count, so a file
			// named just ".cer" is skipped.
			if((files[i].length() > 4) && 
			   (files[i].substring(files[i].length()-4).equalsIgnoreCase(".cer"))) {
				try {
					File cerFile = new File(dir, files[i]);
					FileInputStream is = new FileInputStream(cerFile);
					X509Certificate tcert = (X509Certificate)cfactory.generateCertificate(is);
					// The stream is not closed when parsing throws, since close only runs after a
					// successful read.
					is.close();

					if(DEBUG){
						System.err.println("getTrustedCert(): Register a certificate of " +
								tcert.getSubjectDN().getName());
					}
					// Unreadable or unparsable files are skipped quietly, so one bad file does not
					// stop the others from loading.
					set.add(new TrustAnchor(tcert, null));
				} catch (IOException ioe) {
					if(DEBUG){
						ioe.printStackTrace();
					}
				}
				catch(CertificateException ce){
					if(DEBUG){
						ce.printStackTrace();
					}
				}
			}
		}
		return set;
    }
}
