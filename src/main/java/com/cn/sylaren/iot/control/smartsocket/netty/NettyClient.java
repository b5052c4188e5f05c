/*
 * Keeps one shared TCP connection (optionally TLS) to a control server and sends encrypted frames
 * over it. Callers set the target, device type, identity and keys through setters, then call
 * connect, which blocks until the attempt finishes. On success connect stores the channel, sends a
 * blank query for MOBILE devices and starts NettyHeartbeat. On failure it calls reconnect, which
 * sleeps, tears the group down and, when keepTrying is set, calls connect again on the same thread
 * until reconnectNum runs out. sendMsgToServer encodes a payload and hands it to sendRawData,
 * which writes it and reports the write result to the caller's callback.
 */
package com.cn.sylaren.iot.control.smartsocket.netty;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumConnectStatus;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;
import com.cn.sylaren.iot.control.smartsocket.encoder.EncoderFactory;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrSocketGenerator;
import com.cn.sylaren.iot.whrsocket.WhrCallbackContext;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClient {
	private static final Logger log = LoggerFactory.getLogger(NettyClient.class);
	private static NettyClient INSTANCE = null;
	private EventLoopGroup group;
	private Channel channel;
	/**
	 * Set true by a successful connect future or by setConnected, and cleared on failure or
	 * disconnect; both send methods refuse to write while it is false.
	 */
	private boolean isConnected;
	/**
	 * Attempts left before reconnect gives up; refilled to RECONNECT_TRY_COUNT by a fresh connect
	 * or a successful connection, and zeroed by disconnect.
	 */
	private int reconnectNum;
	private NettyListener nettyListener;
	private String controlUrl; // 控制地址
	private int controlPort; // 控制端口
	private EnumDataVersion deviceType;
	String userId;
	String authorization;
	private String deviceId;
	private String macAddress;
	private String accessKey;
	private String accessIv;
	/**
	 * When false, reconnect still spends an attempt and waits, but then stops without calling
	 * connect and without reporting STATUS_NEVER_RETRY.
	 */
	private boolean keepTrying;
	// reconnect 调用 connect 时为 true, connect 沿用剩余重连次数
	private boolean reconnecting;
	private boolean enableTls;
	private String clientKeyPass;
	private String clientTrustFile;
	private String clientCertFile;
	private String clientStorePass;
	private JSONObject receiveObj;
	/**
	 * Static so the connect callback can read the direction of the device type as set by the
	 * latest connect.
	 */
	static EnumDeviceName enumDeviceName;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getAccessIv() {
		return accessIv;
	}

	public void setAccessIv(String accessIv) {
		this.accessIv = accessIv;
	}

	public int getControlPort() {
		return controlPort;
	}

	public void setControlPort(int controlPort) {
		this.controlPort = controlPort;
	}

	public NettyListener getNettyListener() {
		return nettyListener;
	}

	public void setNettyListener(NettyListener nettyListener) {
		this.nettyListener = nettyListener;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean connected) {
		isConnected = connected;
	}

	public int getReconnectNum() {
		return reconnectNum;
	}

	public void setReconnectNum(int reconnectNum) {
		this.reconnectNum = reconnectNum;
	}

	public EnumDataVersion getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(EnumDataVersion deviceType) {
		this.deviceType = deviceType;
	}

	public String getControlUrl() {
		return controlUrl;
	}

	public JSONObject getReceiveObj() {
		return receiveObj;
	}

	public void setReceiveObj(JSONObject receiveObj) {
		this.receiveObj = receiveObj;
	}

	/**
	 * Private so instances come only from getInstance; it starts with the full retry budget.
	 */
	private NettyClient() {
		reconnectNum = SocketConstantsUtils.RECONNECT_TRY_COUNT;
	}

	/**
	 * Accepts host or host:port. For example "gw:9000" stores host "gw" and port 9000, and
	 * "gw:abc" stores the host but keeps the previous port. "gw:" splits into one part, since
	 * String.split drops trailing empty strings, so it warns and changes nothing. Without a colon
	 * the whole string becomes the host and the port is left as is.
	 */
	public void setControlUrl(String controlUrl) {
		if (controlUrl.contains(":")) {
			String[] parts = controlUrl.split(":");
			if (parts.length < 2) {
				if (log.isWarnEnabled()) {
					log.warn("参数异常，查看ip和端口是否完整");
				}
				return;
			}
			this.controlUrl = parts[0];
			if (parts[1] != null && StringUtils.isInteger(parts[1])) {
				this.controlPort = Integer.parseInt(parts[1]);
			}
		} else {
			this.controlUrl = controlUrl;
		}
	}

	/**
	 * Lazily creates the one shared client on first call; NettyHeartbeat reaches the client
	 * through here, so heartbeats are written to this same instance.
	 */
	public static NettyClient getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NettyClient();
		}
		return INSTANCE;
	}

	/**
	 * 发送数据(调用前请确保连接上服务器)
	 *
	 * @param frameType 数据帧类型
	 * @param data 数据体
	 * @param context 回调
	 */
	public boolean sendMsgToServer(EnumFrameType frameType, byte[] data, WhrCallbackContext context) {
		// The returned flag reflects only this connection check: it is true even when encoding
		// fails below, and the outcome of the actual write goes to context instead.
		boolean flag = channel != null && isConnected;
		if (!flag) {
			if (log.isErrorEnabled()) {
				log.error("channel is null or not connect when send data");
			}
		} else {
			WhrSocketMessage message = WhrSocketGenerator.getWhrSocketMessageRaw(frameType, deviceType, data, null, null,
					userId, deviceId, macAddress, null);
			// Encoding uses the device type's direction plus accessKey and accessIv, so deviceType
			// must be set, which connect already requires.
			byte[] send = EncoderFactory.encode(deviceType.getDirection(), message, accessKey, accessIv, true);
			if (send == null) {
				if (log.isErrorEnabled()) {
					log.error("in NettyClient: 发送时加密失败,加密结果为空.message={}", message);
				}
				return flag;
			}
			// Drops the first two bytes of the encoded frame; the pipeline's LengthFieldPrepender
			// adds its own 2-byte length when the data is written.
			byte[] response = ByteArrayUtils.subBytes(send, 2, send.length - 2);
			if (log.isDebugEnabled()) {
				log.debug("in NettyClient: 准备发送加密后数据:" + HexUtils.bytesToHexString(response));
			}
			sendRawData(response, context);
		}
		return flag;
	}

	/**
	 * Takes effect only at the next connect, where these values are passed into a new
	 * NettyClientInitializer.
	 */
	public void setTlsParams(String clientCertFile, String clientTrustFile, String clientStorePass,
			String clientKeyPass) {
		this.clientCertFile = clientCertFile;
		this.clientTrustFile = clientTrustFile;
		this.clientStorePass = clientStorePass;
		this.clientKeyPass = clientKeyPass;
	}

	public void setEnableTls(boolean enableTls) {
		this.enableTls = enableTls;
	}

	/**
	 * 连接服务器
	 * @throws WhrNettyException 异常
	 */
	public synchronized void connect() throws WhrNettyException {
		// 最长连接失败次数,重置为最大值(重连时沿用剩余次数)
		if (!reconnecting) {
			reconnectNum = SocketConstantsUtils.RECONNECT_TRY_COUNT;
		}
		reconnecting = false;
		if (deviceType == null)
			throw new WhrNettyException("in NettyClient: deviceMode not set", 0);
		// Stored in the static field before connecting so the success callback below sees the same
		// direction.
		enumDeviceName = deviceType.getDirection();
		// A missing deviceType raises code 0 and a MOBILE device without userId or authorization
		// raises code 1, both before any network work.
		if (enumDeviceName.equals(EnumDeviceName.MOBILE) && (userId == null || authorization == null))
			throw new WhrNettyException("NettyClient:userId is null", 1);
		if (!isConnected) {// 如果已经处于连接状态了就不用再次连接
			// A new event loop group is built for every attempt; disconnect shuts it down.
			group = new NioEventLoopGroup();
			Bootstrap bootstrap = new Bootstrap();
			NettyClientInitializer initializer = new NettyClientInitializer(nettyListener, this.clientTrustFile,
					this.clientCertFile, this.clientStorePass, this.clientKeyPass, enableTls);
			bootstrap.group(group).option(ChannelOption.SO_KEEPALIVE, true)
					.channel(NioSocketChannel.class).handler(initializer);
			try {
				if (log.isDebugEnabled()) {
					log.debug("in NettyClient: connect to server:" + controlUrl + ":" + controlPort);
				}
				// sync blocks the calling thread until the attempt completes and rethrows the
				// failure cause, which is what sends a failed attempt into the catch block.
				bootstrap.connect(controlUrl, controlPort).addListener((ChannelFuture future) -> {
					if (future.isSuccess()) {
						reconnectNum = SocketConstantsUtils.RECONNECT_TRY_COUNT;// 连接成功,重置重连次数
						isConnected = true;
						channel = future.channel();
						if (log.isDebugEnabled()) {
							log.debug("in NettyClient: connect future success,deviceMode={}", deviceType);
						}
						// Only MOBILE devices send the blank query after connecting, and only when
						// userId is set.
						if (NettyClient.enumDeviceName == EnumDeviceName.MOBILE) {
							if (log.isDebugEnabled()) {
								log.debug("in NettyClient: send state when connect");
							}
							if (userId != null) {
								authenticData();
							}
						}
						// 开启心跳
						NettyHeartbeat.start();
					} else {
						isConnected = false;
					}
				}).sync();
			} catch (Exception e) {
				isConnected = false;
				// Order matters: the listener hears about the error and the heartbeat stops before
				// reconnect, which may sleep and call connect again from inside this catch block.
				// This method's monitor is reentrant, so that nested call does not block.
				nettyListener.onServiceStatusConnectChanged(EnumConnectStatus.STATUS_CONNECT_ERROR);
				// 关闭心跳
				NettyHeartbeat.shutdown();
				reconnect();
				if (log.isErrorEnabled()) {
					log.error(e.toString());
				}
			}
		}

	}

	/**
	 * 手动断开连接
	 */
	public void disconnect() {
		// Zeroing reconnectNum makes a following reconnect take its give-up branch unless the
		// caller restores the count, as reconnect does. group is created only in connect, so
		// connect must have run first.
		isConnected = false;
		reconnectNum = 0;
		group.shutdownGracefully();
		NettyHeartbeat.shutdown();
	}

	public boolean isKeepTrying() {
		return keepTrying;
	}

	public void setKeepTrying(boolean keepTrying) {
		this.keepTrying = keepTrying;
	}

	/**
	 * 连接失败后重连(keepTrying 为 true 时), 次数用尽则不再重试
	 * 
	 * @throws WhrNettyException 异常
	 */
	public void reconnect() throws WhrNettyException {
		// With a start count of 3, successive failures leave 2, 1 and 0 attempts. The next failure
		// finds 0 and takes the else branch, which disconnects and reports STATUS_NEVER_RETRY;
		// being already connected also leads there.
		if (reconnectNum > 0 && !isConnected) {
			// 重连失败次数减1
			reconnectNum--;
			try {
				// Runs on the thread that called connect, so that thread is held for the full
				// interval on every retry.
				Thread.sleep(SocketConstantsUtils.RECONNECT_INTERVAL);
			} catch (InterruptedException e) {
				if (log.isErrorEnabled()) {
					log.error(e.toString());
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("in NettyClient: reconnect,reduce count=" + reconnectNum);
			}
			// The old event loop group is shut down before a new one is built, so threads do not
			// pile up; the attempts left are kept across disconnect and connect.
			int left = reconnectNum;
			disconnect();
			reconnectNum = left;
			if (keepTrying) {
				reconnecting = true;
				connect();
			}
		} else {
			reconnectNum = SocketConstantsUtils.RECONNECT_TRY_COUNT;
			this.disconnect();
			nettyListener.onServiceStatusConnectChanged(EnumConnectStatus.STATUS_NEVER_RETRY);
			NettyHeartbeat.shutdown();
		}
	}

	/**
	 * Sends the blank query with callbacks that ignore the result, so a failed send here is
	 * reported only in the log.
	 */
	private void authenticData() {
		WhrCallbackContext context = new WhrCallbackContext() {

			@Override
			public void success(String message) {

			}

			@Override
			public void error(String message) {
			}
		};
		sendBlankQuery(context);
	}

	public void sendBlankQuery(WhrCallbackContext context) {
		// The hex text becomes two payload bytes; spaces are stripped first, so spaced hex would
		// parse the same way.
		String blankQuery = "1a03";
		byte[] byteDatas = HexUtils.hexStringToBytes(blankQuery.replace(" ", ""));
		sendMsgToServer(EnumFrameType.COMMON_COMMAND, byteDatas, context);
	}

	/**
	 * Writes the bytes as given; on the way out the pipeline prepends the 2-byte length and, with
	 * TLS on, encrypts. context hears success or error only from the write future, and when there
	 * is no usable channel it is never called.
	 */
	public void sendRawData(byte[] data, WhrCallbackContext context) {
		boolean flag = channel != null && isConnected;
		if (flag) {
			ByteBuf buf = Unpooled.copiedBuffer(data);
			channel.writeAndFlush(buf).addListener(future -> {
				if (future.isSuccess()) {
					if (log.isDebugEnabled()) {
						log.debug("in NettyClient: send data successful");
					}
					context.success("send data success");
				} else {
					if (log.isErrorEnabled()) {
						log.error("in NettyClient: send data failure");
					}
					context.error("send data error");
				}
			});
		} else {
			if (log.isErrorEnabled()) {
				log.error("in NettyClient: 通道为空无法发送数据");
			}
		}
	}
}
