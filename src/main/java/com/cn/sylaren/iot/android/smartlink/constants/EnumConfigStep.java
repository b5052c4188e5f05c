/*
 * Provisioning steps; generateResult stores one under the step key, and ordinals follow declared
 * order.
 */
package com.cn.sylaren.iot.android.smartlink.constants;

public enum EnumConfigStep {

    /**
     * 发现设备
     */
    discovery,

    /**
     * 注册
     */
    registration,

    /**
     * 获取通信秘钥等信息
     */
    getCode,

    /**
     * 绑定
     */
    bind;

}
