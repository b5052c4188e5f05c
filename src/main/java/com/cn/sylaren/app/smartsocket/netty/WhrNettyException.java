/*
 * Checked exception carrying a message plus an integer code, read through getValue; only
 * same-package code can construct it.
 */
package com.cn.sylaren.app.smartsocket.netty;

/**
 * 统一异常实体类
 */
@SuppressWarnings("serial")
public class WhrNettyException extends Exception {

    private int value;

    public int getValue() {
        return value;
    }

    WhrNettyException(String msg, int value) {
        super(msg);
        this.value = value;
    }


}
