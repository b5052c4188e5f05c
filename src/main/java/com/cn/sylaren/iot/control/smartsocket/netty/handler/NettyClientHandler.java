/*
 * Receives connection events and decoded messages from a Netty channel and passes them to a
 * NettyListener. It also keeps the NettyClient singleton's connected flag in step with the
 * channel. On activation it sets the flag and reports success. On deactivation it clears the flag,
 * reports closure and starts a reconnect. Each inbound message goes to the listener and is then
 * released.
 */
package com.cn.sylaren.iot.control.smartsocket.netty.handler;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumConnectStatus;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyListener;
import com.cn.sylaren.iot.control.smartsocket.netty.WhrNettyException;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据接收
 *
 */
public class NettyClientHandler extends ChannelDuplexHandler {

    private static final Logger log = LoggerFactory.getLogger(NettyClientHandler.class);

    /**
     * Callback target set once at construction; only channelActive checks it for null.
     */
    private final transient NettyListener nettyListener;

    public NettyClientHandler(NettyListener listener) {
        if (log.isDebugEnabled()) log.debug("in NettyClientHandler: init netty client handler listener");
        this.nettyListener = listener;
    }

    /**
     * 客户端连接会触发
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        NettyClient.getInstance().setConnected(true);
        if (null == nettyListener) {
            if (log.isErrorEnabled()) log.error("nettyListener回调函数没有设置,无法通知上层程序");
        } else {
            nettyListener.onServiceStatusConnectChanged(EnumConnectStatus.STATUS_CONNECT_SUCCESS);
        }
    }

    /**
     * 客户端断开连接后触发
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws WhrNettyException {
        if (log.isDebugEnabled()) log.debug("in NettyClientHandler: channelInactive");
        NettyClient.getInstance().setConnected(false);
        nettyListener.onServiceStatusConnectChanged(EnumConnectStatus.STATUS_CONNECT_CLOSED);
        // Reconnect runs after the flag is cleared and the listener is told, so the listener sees
        // the closed state before any new connection attempt.
        NettyClient.getInstance().reconnect();
    }

    /**
     * 收到服务器发的数据
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        // Expects the inbound object to be a WhrSocketMessage built by an earlier decoder;
        // anything else throws ClassCastException.
        WhrSocketMessage message = (WhrSocketMessage) msg;
        nettyListener.onMessageResponse(message);

        // The message is not passed further down the pipeline; release only acts when the object
        // is reference counted.
        ReferenceCountUtil.release(msg);
    }

}
