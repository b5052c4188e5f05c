/*
 * Holds connection status values and mutable static settings for reconnect delay, reconnect
 * attempt count and heartbeat period.
 */
package com.cn.sylaren.app.smartsocket.utils;

public class SocketConstantsUtils {
    // 当前连接状态
    public enum STATUS {
        STATUS_CONNECT_SUCCESS,//连接成功
        STATUS_CONNECT_CLOSED,//连接关闭
        STATUS_CONNECT_ERROR,//连接出错
        STATUS_NEVER_RETRY,
    }

    // 重连间隔时间(ms)
    public static int reconnectInterval = 5000;
    // 重连次数
    public static int reconnectTryCount = 500;
    // 心跳间隔(s)
    public static int heartBeatSeconds = 120;
}
