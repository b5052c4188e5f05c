/*
 * Builds one shared client-side TLS SSLContext from a client key store and a trust store, choosing
 * each store type from its file name. On Android the files are read as classpath resources and the
 * AndroidOpenSSL provider is used. Elsewhere they are read from the file system with the default
 * provider. The context is built under a lock on the first successful call and returned unchanged
 * afterwards; a failure leaves it null, so the next call tries again.
 */
package com.cn.sylaren.iot.control.smartsocket.netty.ssl;

import com.cn.sylaren.iot.constants.WhrPublicConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL上下文工厂类
 *
 */
public final class SecureNettySslContextFactory {

    private static final String KEYSTORE_X509 = "X.509";

    private static final String KEYSTORE_BKS = "BKS";

    private static final String KEYSTORE_PKCS12 = "PKCS12";

    private static final Logger log = LoggerFactory.getLogger(SecureNettySslContextFactory.class);

    private static final String PROTOCOL = "TLS";
    // android中下面这个SSL名称
    private static final String ANDROID_SSL = "AndroidOpenSSL";

    private static final String FILE_CER = "cer";

    private static final String FILE_JKS = "jks";

    private static final String FILE_P12 = "p12";

    private static final String OS_ANDROID = "android";

    private static final Object LOCK = new Object[0];

    /**
     * Cached result; written only while LOCK is held.
     */
    private static SSLContext clientContext;

    /**
     * keyStorePwd opens both stores, while clientKeyPwd unlocks the private keys inside the client
     * store.
     */
    public static SSLContext getClientContext(String clientKeyStoreFileName, String trustKeyStoreFileName, String clientKeyPwd, String keyStorePwd) {

        synchronized (LOCK) {
            // Once a context exists, later calls return it and ignore their arguments.
            if (clientContext == null) {
                // 是否已注册BouncyCastle
                boolean bcProviderAdded = false;
                try {
                    KeyStore clientKS;

                    // Type is picked by substring, not extension, in the order jks, p12, then BKS.
                    // For example, client.p12 gives PKCS12, client.bks gives BKS, and a name
                    // holding both jks and p12 gives the default type.
                    if (clientKeyStoreFileName.contains(FILE_JKS)) {
                        clientKS = KeyStore.getInstance(KeyStore.getDefaultType());
                    } else if (clientKeyStoreFileName.contains(FILE_P12)) {
                        clientKS = KeyStore.getInstance(KEYSTORE_PKCS12);
                    } else {
                        // BKS needs the BouncyCastle provider, which is registered before the
                        // store is requested.
                        Security.addProvider(new BouncyCastleProvider());
                        bcProviderAdded = true;
                        clientKS = KeyStore.getInstance(KEYSTORE_BKS);
                    }

                    KeyStore trustKS;
                    if (trustKeyStoreFileName.contains(FILE_JKS)) {
                        trustKS = KeyStore.getInstance(KeyStore.getDefaultType());
                    } else if (trustKeyStoreFileName.contains(FILE_P12)) {
                        trustKS = KeyStore.getInstance(KEYSTORE_PKCS12);
                    } else if (trustKeyStoreFileName.contains(FILE_CER)) {
                        // A .cer name gets an empty default-type store that is filled with one
                        // certificate when loaded below.
                        trustKS = KeyStore.getInstance(KeyStore.getDefaultType());
                    } else {
                        if (!bcProviderAdded) Security.addProvider(new BouncyCastleProvider());
                        trustKS = KeyStore.getInstance(KEYSTORE_BKS);
                    }

                    if (OS_ANDROID.equals(WhrPublicConstants.OS)) {
                        // 导入本地证书
                        try (InputStream clientKsin = SecureNettySslContextFactory.class.getResourceAsStream(clientKeyStoreFileName);
                        ) {
                            // getResourceAsStream resolves the name against this class, so a name
                            // without a leading slash is looked up in this class's package.
                            clientKS.load(clientKsin, keyStorePwd.toCharArray());
                        }

                        // 信任服务器证书，导入信任证书
                        try (InputStream trustKSin = SecureNettySslContextFactory.class.getResourceAsStream(trustKeyStoreFileName);
                        ) {
                            if (trustKeyStoreFileName.contains(FILE_CER)) {
                                CertificateFactory cf = CertificateFactory.getInstance(KEYSTORE_X509);
                                Certificate cert = cf.generateCertificate(trustKSin);
                                // Loading with a null stream creates an empty store; this must
                                // happen before setCertificateEntry, which fails on an
                                // uninitialised store.
                                trustKS.load(null, null);
                                // The server certificate is trusted under the alias ca.
                                trustKS.setCertificateEntry("ca", cert);
                            } else {
                                trustKS.load(trustKSin, keyStorePwd.toCharArray());
                            }
                        }

                        // Throws NoSuchProviderException if that provider is missing, which the
                        // catch turns into a null result.
                        clientContext = SSLContext.getInstance(PROTOCOL, ANDROID_SSL);
                    } else {
                        // 打开证书文件
                        try (InputStream clientKsin = Files.newInputStream(Paths.get(clientKeyStoreFileName));) {
                            clientKS.load(clientKsin, keyStorePwd.toCharArray());
                        }

                        try (InputStream trustKSin = Files.newInputStream(Paths.get(trustKeyStoreFileName));) {
                            // A .cer file is parsed as one certificate here too.
                            if (trustKeyStoreFileName.contains(FILE_CER)) {
                                trustKS.load(null, null);
                                trustKS.setCertificateEntry("ca", CertificateFactory.getInstance(KEYSTORE_X509).generateCertificate(trustKSin));
                            } else {
                                trustKS.load(trustKSin, keyStorePwd.toCharArray());
                            }
                        }

                        // Off Android the platform's default TLS provider is used.
                        clientContext = SSLContext.getInstance(PROTOCOL);
                    }

                    if (log.isDebugEnabled()) log.debug(TrustManagerFactory.getDefaultAlgorithm());
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Key managers present the client certificate; trust managers decide which
                    // server certificates are accepted.
                    kmf.init(clientKS, clientKeyPwd.toCharArray());

                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(trustKS);

                    // init must follow both factories; until it succeeds, the context assigned
                    // above is unusable, which is why the catch clears it.
                    clientContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
                } catch (IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | CertificateException | KeyManagementException | NoSuchProviderException e) {
                    if (log.isErrorEnabled()) log.error(e.toString());
                    // Clearing the field lets a later call rebuild from scratch and makes this
                    // call return null.
                    clientContext = null;
                }
            }

            return clientContext;
        }
    }

}
