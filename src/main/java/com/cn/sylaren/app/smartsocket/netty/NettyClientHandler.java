/*
 * An inbound handler links the shared NettyClient's connection state to a listener and passes each
 * received frame's bytes up, skipping the server's one-byte heartbeat reply. On activation it
 * marks the client connected and reports success. On close it marks the client disconnected,
 * reports the close and calls reconnect() on the same Netty thread, sleep included.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientHandler extends SimpleChannelInboundHandler<ByteBuf> {
    private static final Logger log = LoggerFactory.getLogger(NettyClientHandler.class);

    /**
     * Shared with the initializer that builds this handler. channelActive and channelInactive
     * check it for null, but channelRead0 does not.
     */
    private final transient NettyListener nettyListener;

    NettyClientHandler(final NettyListener nettyListener) {
        if (log.isInfoEnabled()) {
            log.info("in NettyClientHandler: init netty client handler listener");
        }
        this.nettyListener = nettyListener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        if (log.isInfoEnabled()) {
            log.info("channelActive");
        }
        NettyClient.getInstance().setConnect(true);
        if (nettyListener == null) {
            if (log.isErrorEnabled()) {
                log.error("nettyListener回调函数没有设置,无法通知上层程序");
            }
        } else {
            nettyListener.onServiceStatusConnectChanged(SocketConstantsUtils.STATUS.STATUS_CONNECT_SUCCESS);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws WhrNettyException {
        if (log.isInfoEnabled()) {
            log.info("in NettyClientHandler: channelInactive");
        }
        NettyClient.getInstance().setConnect(false);
        if (nettyListener != null) {
            nettyListener.onServiceStatusConnectChanged(SocketConstantsUtils.STATUS.STATUS_CONNECT_CLOSED);
        }
        // isConnect was just cleared, so reconnect() retries while attempts remain; after
        // disconnect() has zeroed the count, it gives up and notifies the listener instead.
        NettyClient.getInstance().reconnect();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
        if (msg == null) {
            if (log.isErrorEnabled()) {
                log.error("in NettyClientHandler: channelRead0 byteBuf is null");
            }
            nettyListener.onMessageResponse(null);
            return;
        }
        // Copies every readable byte. An empty buffer makes the index check below throw, because
        // rawBytes[0] does not exist.
        byte[] rawBytes = new byte[msg.readableBytes()];
        msg.readBytes(rawBytes);
        // 单字节'H'为服务端的心跳响应，不回调上层
        if (rawBytes[0] == ('H') && rawBytes.length == 1) {
            if (log.isInfoEnabled()) {
                log.info("receive heartbeat,dont call nettyListener.onMessageResponse");
            }
            // 其他消息回调
        } else {
            nettyListener.onMessageResponse(rawBytes);
        }
        msg.writeBytes(rawBytes);
    }


}
