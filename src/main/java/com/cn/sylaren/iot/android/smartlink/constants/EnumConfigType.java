/*
 * Provisioning methods; SmartLinkFactory.getConfig sends onekey and softAp both to SoftApConfig.
 */
package com.cn.sylaren.iot.android.smartlink.constants;

public enum EnumConfigType {

    /**
     * 广播
     */
    broadcast,

    /**
     * 多播
     */
    multicast,

    /**
     * 一键
     */
    onekey,

    /**
     * AP
     */
    softAp,

    /**
     * 蓝牙
     */
    bluetooth;


}
