/*
 * Stand-in for a file helper of an outside PKI client library (com.tivoli.pki), written for
 * this project: reads a DER or PEM certificate.
 */
package com.tivoli.pki.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PkFromFile {

    public static X509Certificate readCert(String file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }
}
