package com.cn.sylaren.iot.control.smartsocket.constants;

/**
 * Socket和外部通讯的有的返回状态
 *
 */
public enum EnumReturnState
{
	/**
	 * 由于其他用户登录导致绑定用户要被解除绑定
	 */
	OFFLINE,
	
	/**
	 * 重复登录的返回
	 */
	RELOGIN,
	
	/**
	 * 心跳包
	 */
	HEARTBEAT,
	
	/**
	 * 模组版本返回
	 */
	WIFI_VERSION,
	
	/**
	 * WIFI仓升级状态返回
	 */
	WIFI_UPGRADE_STATE,
	
	/**
	 * 显示板版本返回
	 */
	DISPLAY_VERSION,
	
	/**
	 * 显示板升级状态返回
	 */
	DISPLAY_UPGRADE_STATE,
	
	/**
	 * 中控板升级状态返回
	 */
	CONTROL_UPGRADE_STATE,
	
	/**
	 * 解绑返回
	 */
	UNBIND,
	
	/**
	 * 机器状态返回
	 */
	MACHINE_STATE;
}
