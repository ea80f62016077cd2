package com.ibm.xml.xkms;

/**
 * Keys for getProperty and setProperty, plus the item names a request may ask to have returned.
 */
public interface XkmsParam {
    /**
     * The property name used for specifying URI of the XKMS service.
     */
    String PROP_SOAP_SERVICE 
        = "com.ibm.xml.xkms.soap.service";

    /**
     * A property name for SOAP Action when sending XKMS request through SOAP.
     */
    String PROP_SOAP_ACTION  
        = "com.ibm.xml.xkms.soap.action";


    /**
     * A property name for pass phrase to authenticate for validation and
     * registration services.
     */
    String PROP_PASS_AUTH 
        = "com.ibm.xml.xkms.passphrase.auth";

    /**
     * A property name for pass phrase to recover for registration service.
     */
    String PROP_PASS_RECOVER 
        = "com.ibm.xml.xkms.passphrase.recover";

    /**
     * A property name of the file name which contains the revocation table.
     */
    String PROP_REVOKE_TABLE 
        = "com.ibm.xml.xkms.revocation.table";

    /**
     * A property name of the path name to where the Java PKI system is 
     * installed. 
     */
    String PROP_JAVAPKI_PATH 
        = "com.ibm.xml.xkms.javapki.path";

    /**
     * A property of the path where trusted certificates are installed.
     */
    String PROP_TRUST_CERTS_PATH 
        = "com.ibm.xml.xkms.trustcertspath";
    
    /**
     * A property name for class name of the socket factory class which will
     * replace the default class.
     */
    String PROP_DIR_FACTORY  
        = "com.ibm.xml.xkms.directory.factory";

    /**
     * A property name for the host name of LDAP beckend directory.
     */
    String PROP_DIR_HOST 
        = "com.ibm.xml.xkms.directory.host";

    /**
     * A property name for the port number of LDAP beckend directory.
     */
    String PROP_DIR_PORT 
        = "com.ibm.xml.xkms.directory.port";

    /**
     * A property name for the identifier of the principal when the
     * password authentication is applied.
     */
    String PROP_DIR_PRINCIPAL 
        = "com.ibm.xml.xkms.directory.principal";


    /**
     * A property defining the password for the identifier of PROP_DIR_PRINCIPAL.
     */
    String PROP_DIR_CREDENTIALS 
        = "com.ibm.xml.xkms.directory.credentials";


    /**
     * A property name for the attribute name which has the use certificate.
     */
    String PROP_DIR_ATTR_CERT 
        = "com.ibm.xml.xkms.directory.attribute.cert";

    /**
     * A property name for the atribute name which has the CRL.
     */
    String PROP_DIR_ATTR_CRL 
        = "com.ibm.xml.xkms.directory.attribute.crl";


    /**
     * Item names are plain strings, matching the String argument of the addRespond methods on the
     * locate, validate and register parameters.
     */
    String RESPOND_KEYNAME = "KeyName";
    String RESPOND_KEYVALUE = "KeyValue";
    String RESPOND_X509CERT = "X509Cert";
    String RESPOND_X509CHAIN = "X509Chain";
    String RESPOND_X509CRL = "X509CRL";
    String RESPOND_OCSP = "OCSP";
    String RESPOND_RETRIEVALMETHOD = "RetrievalMethod";
    String RESPOND_MGMTDATA = "MgmtData";
    String RESPOND_PGP = "PGP";
    String RESPOND_PGPWEB = "PGPWeb";
    String RESPOND_SPKI = "SPKI";
    String RESPOND_MULTIPLE = "Multiple";
    String RESPOND_PRIVATE = "Private";


    /**
     * Get or set a configuration property.
     */
    public String getProperty(String key);
    /**
     * Returns a String, so callers may receive a value alongside the update.
     */
    public String setProperty(String key, String value);
}
