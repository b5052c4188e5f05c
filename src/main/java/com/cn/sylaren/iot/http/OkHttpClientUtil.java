/*
 * Builds an OkHttp client whose TLS trust is tied to one X.509 certificate read from a stream.
 * getPinnedSslClient parses the certificate, records its subject and issuer names, and stacks two
 * trust managers. The inner one, from configureTrustManager, checks the server leaf's validity
 * dates and requires its subject and issuer names to equal the local certificate's. The outer one,
 * from pinPublicKey, then requires the leaf to carry the local public key or be signed by it. The
 * client also gets fixed timeouts and its own connection pool, and the caught certificate or TLS
 * setup errors return the input client unchanged.
 */
package com.cn.sylaren.iot.http;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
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
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据证书文件生成校验服务端证书主体和签发者的https客户端
 */
class OkHttpClientUtil {
    private final static Logger log = LoggerFactory.getLogger(OkHttpClientUtil.class);

    private OkHttpClientUtil() {}

    /**
     * Only the first certificate in the stream is read, and the stream is left for the caller to
     * close.
     */
    static OkHttpClient getPinnedSslClient(OkHttpClient client, InputStream certificate) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate ca = certificateFactory.generateCertificate(certificate);

            // 获取证书的主体和签发者名称
            Principal principal = ((X509Certificate) ca).getSubjectDN();
            final String pubSub = principal.getName();
            Principal issuerDN = ((X509Certificate) ca).getIssuerDN();
            final String pubIssuer = issuerDN.getName();

            // configureTrustManager returns a one-element array whose element becomes the name
            // check wrapped by the key pin; trustManagers[0] is reused below as the trust manager
            // OkHttp needs alongside the socket factory.
            TrustManager[] trustManagers = new TrustManager[]{
                    pinPublicKey((X509TrustManager) configureTrustManager(pubSub, pubIssuer)[0], ca.getPublicKey())};

            // 创建SSLContext对象，并使用指定的信任管理器初始化
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = client.newBuilder();
            // These replace the caller's timeouts with a 55 s connect and a 40 s read;
            // HttpUtils.getTimeoutBuilderClient can override them later when given a positive
            // timeout.
            builder.connectTimeout(55, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS);
            // Keeps at most 3 idle connections, each for up to 10 minutes.
            builder.connectionPool(new ConnectionPool(3, 10L, TimeUnit.MINUTES));
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            return builder.build();
        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException e) {
            if (log.isErrorEnabled()) {
                log.error("https ssl certificate file error:" + e.getLocalizedMessage());
            }
            return client;
        }
    }

    private static X509TrustManager pinPublicKey(X509TrustManager nameCheck, PublicKey pubKey) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                nameCheck.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The name and validity check runs first; if it throws, the key check is never
                // reached.
                nameCheck.checkServerTrusted(chain, authType);
                // 服务端证书须与本地证书公钥一致，或由本地证书签发
                if (chain[0].getPublicKey().equals(pubKey)) {
                    return;
                }
                try {
                    // verify throws when the leaf was not signed with pubKey; every such
                    // GeneralSecurityException, unsupported algorithms included, is reported as a
                    // mismatch.
                    chain[0].verify(pubKey);
                } catch (GeneralSecurityException e) {
                    throw new CertificateException("server's certificate does not match client's certificate");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return nameCheck.getAcceptedIssuers();
            }
        };
    }

    private static TrustManager[] configureTrustManager(String pubSub, String pubIssuer) {

        /////////////// 证书校验////////////
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                if (log.isInfoEnabled()) {
                    log.info("do nothing in checkClientTrusted");
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                //校验x509证书有效期
                try {
                    // Only the leaf chain[0] is examined. A not-yet-valid certificate throws
                    // CertificateNotYetValidException, which escapes this catch but is itself a
                    // CertificateException, so the handshake is still rejected.
                    X509Certificate x509Certificate = chain[0];
                    x509Certificate.checkValidity();
                } catch (CertificateExpiredException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e.toString());
                    }
                    throw new CertificateException("Certificate not valid or trusted.");
                }
                //在这里判断chain的有效性，是否受信任，如果受信任，那么，不抛出异常，如果不受信任则抛出异常
                String serverPubSub = chain[0].getSubjectDN().getName();
                // DNs are compared as exact getName strings, so any difference in how the server's
                // name is written rejects it.
                if (!serverPubSub.equals(pubSub)) {
                    throw new CertificateException("server's SubjectDN is not equals to client's SubjectDN");
                }
                String serverPubIssuer = chain[0].getIssuerDN().getName();
                if (!serverPubIssuer.equals(pubIssuer)) {
                    throw new CertificateException("server's IssuerDN is not equals to client's IssuerDN");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The outer pin manager returns this same empty list.
                return new X509Certificate[0];
            }
        }};
    }

}
