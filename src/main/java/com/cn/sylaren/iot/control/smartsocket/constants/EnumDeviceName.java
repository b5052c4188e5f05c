package com.cn.sylaren.iot.control.smartsocket.constants;

/**
 * 源/目标
 *
 */
public enum EnumDeviceName
{
	/**
	 * 设备
	 */
	DEVICE,
	/**
	 * 移动设备
	 */
	MOBILE,
	/**
	 * 控制
	 */
	CONTROL,
	/**
	 * 信息
	 */
	INFO
}
