package com.cn.sylaren.iot.control.smartsocket.constants;

/**
 * Socket常量工具类
 * 
 */
public class SocketConstantsUtils
{
	/**
	 * 设备ID长度
	 */
	public static final int DEVICE_ID_LEN = 32;
	
	/**
	 * 心跳包时间间隔
	 */
	public static final int HEART_BEAT_SECONDS = 30;
	
	/**
	 * 重链接时间间隔
	 */
	public static final int RECONNECT_INTERVAL = 5000;
	
	/**
	 * 重链接尝试次数
	 */
	public static final int RECONNECT_TRY_COUNT = 500;
	
	/**
	 * 密钥
	 */
	public static String key = "<SECRET_KEY>";
	/**
	 * 向量
	 */
	public static String iv = "<SECRET_IV>";
}
