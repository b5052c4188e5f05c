/*
 * Callback contract for the client: NettyClient reports connect errors and the end of retries
 * through the status method, and passes this listener into each channel's business handler.
 */
package com.cn.sylaren.iot.control.smartsocket.netty;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumConnectStatus;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

public interface NettyListener {

	/**
	 * 回调消息
	 *
	 * @param message
	 *            消息
	 */
	void onMessageResponse(WhrSocketMessage message);

	/**
	 * 回调连接状态
	 *
	 * @param status
	 *            状态
	 */
	void onServiceStatusConnectChanged(EnumConnectStatus status);

}
