package com.cn.sylaren.iot.control.smartsocket.netty;

/**
 * Socket 异常类
 *
 */
public class WhrNettyException extends Exception {
    /**
     * 0 means device type not set; 1 means mobile identity missing.
     */
    private int value;

    public int getValue() {
        return value;
    }

    /**
     *
     * @param message 异常信息
     * @param type 异常类型
     */
    WhrNettyException(String message, int type) {
        super(message);
        this.value = type;
    }
}
