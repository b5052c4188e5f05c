/*
 * Each constant carries a fixed one-byte frame version value, read through getValue.
 */
package com.cn.sylaren.iot.android.smartlink.constants;

public enum EnumFrameVersion {

    /**
     * 普通模组
     */
    device_v1((byte) 0x30),

    /**
     * 蓝牙模组
     */
    device_v3((byte) 0x40),

    /**
     * 国美 蓝牙模组
     */
    gome((byte)0x32);

    /**
     * Set once in the constructor; the three constants hold distinct values 0x30, 0x40 and 0x32.
     */
    private final byte value;

    EnumFrameVersion(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }


}
