/*
 * Bind states. The ordinals are compared with the server's mode value, so the order of constants
 * matters.
 */
package com.cn.sylaren.iot.info.sdk.constants;

/**
 * 绑定方式
 * 
 */
public enum EnumBindMode {
	NOT_BIND, 
	BINDED, 
	UNBINDED, 
	AP_WAITING_MOBILE_VERIFY;
}
