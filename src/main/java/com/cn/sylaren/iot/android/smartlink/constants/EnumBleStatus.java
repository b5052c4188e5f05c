/*
 * Three Bluetooth link states, declared in order from disconnected through connecting to
 * connected.
 */
package com.cn.sylaren.iot.android.smartlink.constants;

public enum EnumBleStatus {

    /**
     * 未连接
     */
    DISCONNECTED,

    /**
     * 连接中
     */
    CONNECTING,

    /**
     * 已连接
     */
    CONNECTED,

}
