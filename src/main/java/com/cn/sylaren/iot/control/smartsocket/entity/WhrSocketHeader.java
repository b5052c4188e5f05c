/*
 * Holds the header fields of one frame, with Lombok generating the plain accessors,
 * equals/hashCode and toString. Some accessors are hand-written: the frame type defaults when
 * unset, setting the type byte also derives the direction from bit 0, encryption is read from bit
 * 7 of that byte, and the identity is computed from device id and MAC rather than stored.
 */
package com.cn.sylaren.iot.control.smartsocket.entity;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.utils.IdentityUtils;

import lombok.Data;
import lombok.ToString;

/**
 * >>>数据来源标识长度 >>>数据来源标识 >>>设备唯一标识长度 >>>设备唯一标识 >>>Mac子码长度 >>>Mac子码 >>>帧id的长度 >>>帧id >>>帧类型 >>>保留字段长度 >>>帧类型 
 * >>>帧数据长度
 */
@Data
@ToString
public class WhrSocketHeader {
	/**
	 * 标识数据来源(设备或移动端)
	 */
	private EnumDeviceName direction;

	/**
	 * uid长度
	 */
	private byte uidLen;

	/**
	 * 上行: 数据帧的总长度； 下行：数据帧除第一个字节特征的长度
	 */
	private byte length;

	/**
	 * uid
	 */
	private String uid;

	/**
	 * 设备deviceId的长度
	 */
	private byte deviceLen;
	/**
	 * 设备的唯一标识
	 */
	private String deviceId;

	/**
	 * mac地址的长度
	 */
	private byte macAddressLen;
	/**
	 * 设备的mac地址
	 */
	private String macAddress;

	/**
	 * 帧id的长度
	 */
	private byte traceIdLen;
	/**
	 * 帧id
	 */
	private long traceId;

	/**
	 * 帧类型
	 */
	private EnumFrameType frameType;

	/**
	 * body的长度，不含body之后的校验位的长度; 最大127
	 */
	private byte bodyLen;

	/**
	 * 类型标识：第0位区分数据来源，第7位为0表示加密
	 */
	private byte type;

	public WhrSocketHeader() {
	}

	public EnumFrameType getFrameType() {
		// Encoders write this value straight into a byte, so the default keeps an unset type from
		// failing there.
		return this.frameType == null ? EnumFrameType.COMMON_STATE : this.frameType;
	}

	public void setType(byte type) {
		// Bit 0 equal to 0 marks a device source and 1 a mobile source; direction is overwritten
		// each time type is set.
		if (ByteArrayUtils.getBit(type, (byte)0) == 0) {
			this.direction = EnumDeviceName.DEVICE;
		} else {
			this.direction = EnumDeviceName.MOBILE;
		}
		this.type = type;
	}

	/**
	 * 是否加密
	 */
	public boolean isEncrypt() {
		// Masking with 0x01 isolates bit 7 despite the sign-extending shift, so type 0x81 gives
		// false and 0x01 gives true; a new header has type 0 and so reports encrypted.
		return (this.type >> 7 & 0x01) == 0;
	}
	
	public String getIdentity() {
		// Not backed by a field, so the result follows any later change to deviceId or macAddress.
		return IdentityUtils.getIdentity(this.deviceId, this.macAddress);
	}
}
