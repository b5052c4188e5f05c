/*
 * Outcome states of a socket connection attempt: success, closed, error, or never retry.
 */
package com.cn.sylaren.iot.control.smartsocket.constants;

public enum EnumConnectStatus
{
	/**
	 * 连接成功,整个过程完成
	 */
	STATUS_CONNECT_SUCCESS,

	/**
	 * 连接状态关闭
	 */
	STATUS_CONNECT_CLOSED,

	/**
	 * 连接发生异常
	 */
	STATUS_CONNECT_ERROR,

	/**
	 * 从不尝试连接
	 */
	STATUS_NEVER_RETRY,
}
