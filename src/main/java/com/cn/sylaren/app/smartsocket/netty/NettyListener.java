/*
 * Callback contract through which the client reports connection status changes and delivers
 * received message bytes.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;

/**
 * 客户端与服务端交互的监听
 */
public interface NettyListener {

    /**
     * 当服务状态发生变化时触发
     */
    void onServiceStatusConnectChanged(SocketConstantsUtils.STATUS statusCode);

    void onMessageResponse(byte[] b);
}
