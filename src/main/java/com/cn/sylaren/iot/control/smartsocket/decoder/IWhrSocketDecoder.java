/*
 * Contract for turning one raw socket packet into a message of header plus content, given a device
 * name.
 */
package com.cn.sylaren.iot.control.smartsocket.decoder;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

/**
 * socket数据解码
 *
 */
public interface IWhrSocketDecoder {
	
	WhrSocketMessage decoder(EnumDeviceName deviceName,byte[] data);
}
