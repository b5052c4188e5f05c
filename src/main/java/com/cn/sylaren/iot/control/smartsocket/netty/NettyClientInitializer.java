/*
 * Builds the pipeline for each new client channel; NettyClient creates one initializer per connect
 * with its listener and TLS settings. Inbound bytes pass through optional TLS, an idle detector, a
 * frame decoder that strips a 2-byte big-endian length, AES decryption and finally the business
 * handler. Outbound writes get a 2-byte length prepended and then pass through TLS when it is
 * enabled.
 */
package com.cn.sylaren.iot.control.smartsocket.netty;

import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;
import com.cn.sylaren.iot.control.smartsocket.netty.handler.NettyClientHandler;
import com.cn.sylaren.iot.control.smartsocket.netty.handler.WhrAesDecryptDecoder;
import com.cn.sylaren.iot.control.smartsocket.netty.ssl.SecureNettySslContextFactory;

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
	/**
	 * caPath receives NettyClient's trust file and pkPath its certificate file, per the
	 * constructor call in connect.
	 */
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
	protected void initChannel(SocketChannel socketChannel) {
		ChannelPipeline pipeline = socketChannel.pipeline();
		// 【入】超过30s没有读到数据
		pipeline.addLast(new IdleStateHandler(SocketConstantsUtils.HEART_BEAT_SECONDS, 0, 0));
		// 【出】编码, 前加 2字节的长度描述
		pipeline.addLast(new LengthFieldPrepender(ByteOrder.BIG_ENDIAN, 2, 0, false));
		// 【入】解码, 会先去掉 2字节的长度描述
		pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 1000, 0, 2, 0, 2, true));
		// 解密
		pipeline.addLast("AesDecryptHandler", new WhrAesDecryptDecoder());
		// 业务处理
		pipeline.addLast(new NettyClientHandler(listener));
		if (enableSsl) {
			if (log.isDebugEnabled()) {
				log.debug("SSL connection");
			}
			// Argument order differs from the constructor: certificate path, trust path, key
			// password, store password.
			SSLContext context = SecureNettySslContextFactory.getClientContext(pkPath,
					caPath, keyPass, storePass);
			if (context == null) {
				if (log.isErrorEnabled()) {
					log.error("!!!!SSLContext创建失败!!!!");
				}
				// Without a context the channel is closed rather than left running in plain text.
				socketChannel.close();
				return;
			}

			SSLEngine sslEngine = context.createSSLEngine();
			sslEngine.setUseClientMode(true);
			// addFirst places TLS ahead of every other handler, so framing and decryption work on
			// the bytes after TLS is removed.
			pipeline.addFirst("ssl", new SslHandler(sslEngine));
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Not SSL connection");
			}
		}
	}
}
