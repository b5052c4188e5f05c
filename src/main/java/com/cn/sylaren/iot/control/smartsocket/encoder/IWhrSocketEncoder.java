package com.cn.sylaren.iot.control.smartsocket.encoder;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

/**
 * socket数据编码
 *
 */
public interface IWhrSocketEncoder {

	/**
	 * socket数据编码
	 *
	 * @param deviceName 目标数据方
	 * @param message socket消息对象
	 */
	byte[] encode(EnumDeviceName deviceName, WhrSocketMessage message, String aesKey, String aesIv, boolean lengthPrefixed, EnumDataVersion version);
	
}
