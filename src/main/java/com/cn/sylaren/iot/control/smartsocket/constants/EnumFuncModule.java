/*
 * Function-module codes taken from the first payload byte of a common-state frame. getValue(byte)
 * decodes a received byte. saveToDb and offlinePush read bits 7 and 6 of the code through
 * ByteArrayUtils.getBit to decide storage and push behaviour.
 */
package com.cn.sylaren.iot.control.smartsocket.constants;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能模块 一般状态帧 - dataLoad第0个字节
 * 
 * 1.第7位为1则存数据库，为0则不存 
 * 2.第6位为1则手机离线时推送，为0则手机在线时推送，在线时推送用于刷新手机上对接信息
 * 
 */
public enum EnumFuncModule
{
	/**
	 * 参数上报
	 */
	UPLOAD((byte) 0x01, "参数上报"),

	/**
	 * 旋钮调光 
	 */
	LIGHT_STATE((byte) 0x02, "旋钮调光"),
	/**
	 * 污渍值
	 */
	STAIN((byte) 0x83, "污渍值");

	private static final Logger log = LoggerFactory.getLogger(EnumFuncModule.class);
	private final byte value;
	private final String description;

	public byte getValue()
	{
		return value;
	}

	public String getDescription()
	{
		return description;
	}
	
	/**
	 * A byte that matches no constant falls back to UPLOAD without logging, so the result is never
	 * null.
	 */
	public static EnumFuncModule getValue(byte value)
	{
		for(EnumFuncModule module : values())
		{
			if(module.getValue()==value)
				return module;
		}
		return UPLOAD;
	}

	/**
	 * 该消息否需要存库
	 * 
	 * @return true or false
	 */
	public boolean saveToDb()
	{
		// Following the header note, 0x83 is 1000 0011 in binary, so STAIN is the only constant
		// here with the top bit set. UPLOAD (0x01) and LIGHT_STATE (0x02) do not have it.
		return ByteArrayUtils.getBit(value, (byte) 7) == 1;
	}
	
	/**
	 * 该消息是否需要通过离线推送发送
	 * @return true or false
	 */
	public boolean offlinePush()
	{
		// None of the three codes here (0x01, 0x02, 0x83) has bit 6 (0x40) set.
		return ByteArrayUtils.getBit(value, (byte) 6) == 1;
	}

	EnumFuncModule(byte value, String description)
	{
		this.value = value;
		this.description = description;
	}
}
