/*
 * Builds a copy of the given OkHttpClient whose TLS trust check accepts a server only when all
 * three checks pass: the leaf certificate is currently valid, its subject and issuer DN names
 * equal those of one local certificate, and its chain passes a trust manager whose only anchor is
 * that certificate. The copy also gets fixed timeouts and its own connection pool. If reading the
 * certificate or setting up TLS fails with one of the caught exceptions, the original client is
 * returned unchanged.
 */
package com.cn.ralrivia.commonutils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OkHttpClientUtil {

    private static final Logger log = LoggerFactory.getLogger(OkHttpClientUtil.class);

    private OkHttpClientUtil() {
    }

    /**
     * 获取按本地证书的SubjectDN和IssuerDN校验服务端的https client
     *
     * @param client 原client
     * @param inputStream 本地证书
     * @return 新client，证书出错时返回原client
     */
    static OkHttpClient getPinnedSslClient(OkHttpClient client, InputStream inputStream) {
        try {
            //获取publickey
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Reads one X.509 certificate from the stream. The caller keeps ownership of the
            // stream, which is not closed here.
            Certificate publicCert = certificateFactory.generateCertificate(inputStream);
            Principal pubSub = ((X509Certificate) publicCert).getSubjectDN();
            Principal pubIssuer = ((X509Certificate) publicCert).getIssuerDN();

            String pubSubName = pubSub.getName();
            String pubIssuerName = pubIssuer.getName();

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty keystore. A KeyStore must be loaded before
            // setCertificateEntry, or it throws KeyStoreException.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", publicCert);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // The cast assumes the first manager from the default factory is an X509TrustManager.
            // That manager trusts only the "server" entry, so chain validation runs against the
            // local certificate alone.
            final X509TrustManager localTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        //校验客户端证书
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                            // Client certificates are never rejected here; the call only logs.
                            if (log.isInfoEnabled()) {
                                log.info("do nothing in checkClientTrusted");
                            }
                        }

                        //校验服务端证书
                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            // checkValidity can also throw CertificateNotYetValidException. That
                            // is not caught here and leaves as itself, because it is already a
                            // CertificateException.
                            try {
                                //检查服务器端是否还在使用过期时间的证书
                                x509Certificates[0].checkValidity();
                            } catch (CertificateExpiredException e) {
                                if (log.isErrorEnabled()) {
                                    log.error(e.toString());
                                }
                                throw new CertificateException("Certificate not valid or trusted.");
                            }
                            // DN names are compared as exact getName strings, so equivalent DNs
                            // written differently do not match.
                            if (!x509Certificates[0].getSubjectDN().getName().equals(pubSubName)) {
                                throw new CertificateException("server's SubjectDN is not equals to client's SubjectDN");
                            }
                            if (!x509Certificates[0].getIssuerDN().getName().equals(pubIssuerName)) {
                                throw new CertificateException("server's IssuerDN is not equals to client's IssuerDN");
                            }
                            //校验证书链是否由本地证书签发
                            localTrustManager.checkServerTrusted(x509Certificates, s);
                        }

                        //获取用户端发行商
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            // Returns no accepted issuers to the TLS layer.
                            return new X509Certificate[0];
                        }
                    }
            };

            // Install the DN-checking trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            // Create an ssl socket factory with this trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = client.newBuilder();
            // Connect timeout is 55 seconds and read timeout is 40 seconds. The new pool keeps up
            // to 3 idle connections for 10 minutes.
            builder.connectTimeout(55L, TimeUnit.SECONDS);
            builder.readTimeout(40L, TimeUnit.SECONDS);
            builder.connectionPool(new ConnectionPool(3, 10, TimeUnit.MINUTES));
            // OkHttp needs the socket factory and its trust manager together. Passing the same
            // DN-checking manager keeps the two consistent.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            return builder.build();
        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException
                | IOException e) {
            if (log.isErrorEnabled()) {
                log.error("https ssl certificate file error:" + e.getLocalizedMessage());
            }
            return client;
        }
    }
}
