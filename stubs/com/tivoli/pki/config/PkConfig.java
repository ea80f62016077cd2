/*
 * Stand-in for the settings of an outside PKI client library (com.tivoli.pki), written for
 * this project. The values come from the properties file named by the system property
 * pk.config, else the class-path resource PkConfig.properties, else the defaults below;
 * the keys are the field names.
 */
package com.tivoli.pki.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class PkConfig {
    public static String RA_HOST;
    public static int RA_CMP_PORT;
    public static int RA_CMP_FMT;
    public static String CA_NAME;
    public static int CA_CERT_PUBLISH_INTERVAL;
    public static int CA_CRL_PUBLISH_INTERVAL;
    public static String EE_DEFAULT_SUFFIX;
    public static String EE_DEFAULT_ISSUER;
    public static String EE_KEYSTORE_TYPE;
    public static String EE_KEYSTORE_FILENAME;
    public static char[] EE_KEYSTORE_PWD;
    public static String EE_DB_DRIVER;
    public static String EE_DB_NAME;
    public static String EE_DB_ID;
    public static String EE_DB_PWD;
    public static int EE_DB_MAX_CONNS;
    public static String EE_HDR_TABLENAME;

    static {
        Properties p = new Properties();
        try {
            String file = System.getProperty("pk.config");
            InputStream in = file != null ? new FileInputStream(file) : PkConfig.class.getResourceAsStream("/PkConfig.properties");
            if (in != null) {
                p.load(in);
                in.close();
            }
        } catch (Exception e) {
            System.err.println("PkConfig: " + e);
        }
        RA_HOST = p.getProperty("RA_HOST", "localhost");
        RA_CMP_PORT = Integer.parseInt(p.getProperty("RA_CMP_PORT", "1829"));
        RA_CMP_FMT = Integer.parseInt(p.getProperty("RA_CMP_FMT", "0"));
        CA_NAME = p.getProperty("CA_NAME", "Test CA");
        CA_CERT_PUBLISH_INTERVAL = Integer.parseInt(p.getProperty("CA_CERT_PUBLISH_INTERVAL", "1"));
        CA_CRL_PUBLISH_INTERVAL = Integer.parseInt(p.getProperty("CA_CRL_PUBLISH_INTERVAL", "1"));
        EE_DEFAULT_SUFFIX = p.getProperty("EE_DEFAULT_SUFFIX", ".cer");
        EE_DEFAULT_ISSUER = p.getProperty("EE_DEFAULT_ISSUER", "CN=Test CA,O=Example,C=US");
        EE_KEYSTORE_TYPE = p.getProperty("EE_KEYSTORE_TYPE", "JKS");
        EE_KEYSTORE_FILENAME = p.getProperty("EE_KEYSTORE_FILENAME", "Eestore");
        EE_KEYSTORE_PWD = p.getProperty("EE_KEYSTORE_PWD", "foofoo").toCharArray();
        EE_DB_DRIVER = p.getProperty("EE_DB_DRIVER", "");
        EE_DB_NAME = p.getProperty("EE_DB_NAME", "");
        EE_DB_ID = p.getProperty("EE_DB_ID", "");
        EE_DB_PWD = p.getProperty("EE_DB_PWD", "");
        EE_DB_MAX_CONNS = Integer.parseInt(p.getProperty("EE_DB_MAX_CONNS", "1"));
        EE_HDR_TABLENAME = p.getProperty("EE_HDR_TABLENAME", "EEHDR");
    }
}
