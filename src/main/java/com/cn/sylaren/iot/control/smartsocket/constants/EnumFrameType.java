/*
 * Frame-type codes, each paired with a readable label. getValue(byte) maps a received byte back to
 * its constant.
 */
package com.cn.sylaren.iot.control.smartsocket.constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 帧类型
 * 
 */
public enum EnumFrameType
{
	/**
	 * 上报数据帧
	 */
	UPLOAD_DATA((byte) 0x90, "上报数据"),

	/**
	 * 一般状态帧 - 01~7F 参见一般状态帧命令枚举
	 */
	COMMON_STATE((byte) 0x00, "一般状态"),

	/**
	 * 一般命令帧 - 01~7F 参见一般命令帧命令枚举
	 */
	COMMON_COMMAND((byte) 0x01, "一般命令"),

	/**
	 * 模块OTA - 01~7F 参见模块OTA枚举
	 */
	OTA_MODULE((byte) 0x19, "模块OTA"),

	/**
	 * 电脑板OTA
	 */
	OTA_BOARD((byte) 0x5F, "电脑板OTA");

	private static final Logger log = LoggerFactory.getLogger(EnumFrameType.class);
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
	 * This is a linear search over all constants. A byte that matches none is logged and mapped to
	 * COMMON_STATE (0x00), so callers never receive null.
	 */
	public static EnumFrameType getValue(byte value)
	{
		for(EnumFrameType frameType : values())
		{
			if(frameType.getValue()==value)
				return frameType;
		}
		log.error("帧类型数值异常:{}，已转为0x01",value);
		return COMMON_STATE;
	}

	EnumFrameType(byte value, String description)
	{
		this.value = value;
		this.description = description;
	}
}
