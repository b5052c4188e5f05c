/*
 * Builds the pipeline for each new client socket channel: a read-idle timer, a 2-byte big-endian
 * length prefix on outbound frames with matching frame splitting inbound, an AES decrypt step, and
 * then the client handler that reports to the listener. When SSL is enabled, a TLS handler is put
 * at the front of the pipeline, built from the key store, trust store and password fields held by
 * the instance. If that context cannot be built, the channel is closed instead. The setters change
 * the store fields, so they only affect channels initialized afterwards.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.sylaren.app.smartsocket.netty.handler.WhrAesDecryptDecoder;
import com.cn.sylaren.iot.control.smartsocket.netty.ssl.SecureNettySslContextFactory;
import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger log = LoggerFactory.getLogger(NettyClientInitializer.class);

    private boolean enableSsl;
    private final NettyListener listener;
    private String caPath;
    private String pkPath;
    private String storePass;
    private String keyPass;

    public NettyListener getListener() {
        return listener;
    }

    public String getCaPath() {
        return caPath;
    }

    public void setCaPath(String caPath) {
        this.caPath = caPath;
    }

    public String getPkPath() {
        return pkPath;
    }

    public void setPkPath(String pkPath) {
        this.pkPath = pkPath;
    }

    public String getStorePass() {
        return storePass;
    }

    public void setStorePass(String storePass) {
        this.storePass = storePass;
    }

    public String getKeyPass() {
        return keyPass;
    }

    public void setKeyPass(String keyPass) {
        this.keyPass = keyPass;
    }

    NettyClientInitializer(NettyListener listener, String caPath, String pkPath, String storePass, String keyPass, boolean enableSsl) {
        this.enableSsl = enableSsl;
        this.listener = listener;
        this.caPath = caPath;
        this.pkPath = pkPath;
        this.storePass = storePass;
        this.keyPass = keyPass;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        // Only the reader-idle time is set; a zero writer or all-idle time turns that check off. A
        // READER_IDLE event fires after heartBeatSeconds with no inbound data.
        pipeline.addLast(
                new IdleStateHandler(SocketConstantsUtils.heartBeatSeconds, 0, 0)
        );

        //tlv解码
        //添加消息帧头编码和N字节的长度值 前端解码添加N字节的长度值
        pipeline.addLast(new LengthFieldPrepender(ByteOrder.BIG_ENDIAN, 2, 0, false));
        // Arguments are max frame 1000, length offset 0, length size 2, adjustment 0, strip 2,
        // fail fast. Because the prepender does not count its own 2 bytes, the length is payload
        // only. For example, 00 05 followed by 5 bytes becomes one 5-byte frame. A declared length
        // over 1000 raises TooLongFrameException.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 1000, 0, 2, 0, 2, true));

        // Inbound handlers run in the order they were added, so the decoder sees whole frames with
        // the length prefix already removed.
        pipeline.addLast("AesDecryptHandler", new WhrAesDecryptDecoder());
        pipeline.addLast(new NettyClientHandler(listener));

        if (enableSsl) {
            if (log.isInfoEnabled())
                log.info("SSL connection");
            // The argument order here is key path, trust path, key password, store password, which
            // differs from the constructor's order.
            SSLContext sslContext = SecureNettySslContextFactory.getClientContext(pkPath, caPath, keyPass, storePass);

            if (sslContext == null) {
                if (log.isErrorEnabled())
                    log.error("!!!!SSLContext创建失败!!!!");
                ch.close();
            } else {
                SSLEngine engine;
                engine = sslContext.createSSLEngine();
                // Client mode makes this engine take the client side of the TLS handshake.
                engine.setUseClientMode(true);

                // Added first so TLS sits nearest the socket: inbound bytes are decrypted before
                // length framing, and outbound frames are encrypted last.
                pipeline.addFirst("ssl", new SslHandler(engine));
            }
        } else {
            if (log.isInfoEnabled())
                log.info("Not SSL connection");
        }

    }

}
