/*
 * Stand-in for the IBMJCE provider of an outside Java runtime, written for this project. It
 * serves only what the project asks of it by that name: KeyStore types JKS, JCEKS and PKCS12,
 * kept by the JDK's keystores of the same type, with certificates handed out as X509CertImpl.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class IBMJCE extends Provider {

    public IBMJCE() {
        // Only KeyStore services are registered here, one for each of the three types and each
        // backed by the JDK's keystore of that type; the library's provider also supplies ciphers,
        // digests, MACs and other algorithms, and none of those can be obtained from this one.
        super("IBMJCE", "1.0", "KeyStore stand-in");
        String[] types = { "JKS", "JCEKS", "PKCS12" };
        for (int i = 0; i < types.length; i++) {
            final String type = types[i];
            putService(new Service(this, "KeyStore", type, DelegatingKeyStore.class.getName(), null, null) {
                public Object newInstance(Object param) throws NoSuchAlgorithmException {
                    try {
                        return new DelegatingKeyStore(KeyStore.getInstance(type));
                    } catch (KeyStoreException e) {
                        throw new NoSuchAlgorithmException(e);
                    }
                }
            });
        }
    }

    static class DelegatingKeyStore extends KeyStoreSpi {
        private KeyStore ks;

        DelegatingKeyStore(KeyStore ks) {
            this.ks = ks;
        }

        /**
         * Certificates come back as X509CertImpl wrappers around the JDK's own certificate
         * objects, and the only lookup these add is the subject key identifier; the library's
         * provider hands out its own parsed certificate class instead.
         */
        private static Certificate wrap(Certificate c) {
            return c instanceof X509Certificate && !(c instanceof X509CertImpl) ? new X509CertImpl((X509Certificate) c) : c;
        }

        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return ks.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            try {
                Certificate[] chain = ks.getCertificateChain(alias);
                for (int i = 0; chain != null && i < chain.length; i++) chain[i] = wrap(chain[i]);
                return chain;
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public Certificate engineGetCertificate(String alias) {
            try {
                Certificate c = ks.getCertificate(alias);
                return c == null ? null : wrap(c);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public Date engineGetCreationDate(String alias) {
            try {
                return ks.getCreationDate(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            ks.setKeyEntry(alias, key, password, chain);
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            ks.setKeyEntry(alias, key, chain);
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            ks.setCertificateEntry(alias, cert);
        }

        public void engineDeleteEntry(String alias) throws KeyStoreException {
            ks.deleteEntry(alias);
        }

        public Enumeration<String> engineAliases() {
            try {
                return ks.aliases();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean engineContainsAlias(String alias) {
            try {
                return ks.containsAlias(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public int engineSize() {
            try {
                return ks.size();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean engineIsKeyEntry(String alias) {
            try {
                return ks.isKeyEntry(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean engineIsCertificateEntry(String alias) {
            try {
                return ks.isCertificateEntry(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return ks.getCertificateAlias(cert);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                ks.store(stream, password);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            ks.load(stream, password);
        }
    }
}
