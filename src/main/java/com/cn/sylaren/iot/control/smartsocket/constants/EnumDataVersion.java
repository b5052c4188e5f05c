package com.cn.sylaren.iot.control.smartsocket.constants;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;

/**
 * 数据版本
 *
 * <p>
 * 最低位表示数据方向：0表示数据由设备发出，1表示数据由手机发出；
 * 最高位为0时表示数据加密
 *
 */
public enum EnumDataVersion
{
	/**
	 * 设备V1版本
	 */
	DEVICEV1((byte) 0x30),

	/**
	 * 设备V2版本
	 */
	DEVICEV2((byte) 0x38),

	/**
	 * 设备V3版本
	 */
	DEVICEV3((byte) 0x40),

	/**
	 * 手机V1版本
	 */
	MOBILEV1((byte) 0x31),

	/**
	 * 手机V2版本
	 */
	MOBILEV2((byte) 0x39),

	/**
	 * 手机V3版本
	 */
	MOBILEV3((byte) 0x41),

	/**
	 * Carries only a value; isEncrypt and getDirection read its bits like the others.
	 */
	GOME((byte) 0x32),

	/**
	 * 微信
	 */
	WECHAT((byte) 0x33),

	/**
	 * 从设备/中心到手机 按UserID 上传
	 */
	INFO_TO_APP_BY_USERID((byte) 0x34),

	/**
	 * 从手机到设备/中心 按UserID 上传
	 */
	@Deprecated
	APP_TO_INFO_BY_USERID((byte) 0x35),

	/**
	 * 从设备/中心到手机 按Machine 上传
	 */
	@Deprecated
	INFO_TO_APP_BY_DEVICE((byte) 0x36),

	/**
	 * 中心通知手机被解绑
	 */
	OFFLINE((byte) 0x46),

	/**
	 * 中心通知手机重新登录
	 */
	RELOGIN((byte) 0x47),

	/**
	 * 已绑定用户重新登录
	 */
	RECONNECT((byte) 0x44),
	
	/**
	 * 心跳包
	 */
	HEARBEAT((byte) 0x48),
	
	/**
	 * 空白规则(非法)
	 */
	BLANK((byte) 0x2E),
	
	/**
	 * 支付宝余额
	 */
	ALI_BANLANCE((byte) 0x2F),

	/**
	 * 模组版本
	 */
	WIFI_VERSION((byte) 0x52),

	/**
	 * 模组升级状态
	 */
	WIFI_UPGRADE_STATE((byte) 0x53),

	/**
	 * 显示板版本
	 */
	DISPLAY_VERSION((byte) 0x54),

	/**
	 * 显示板升级状态
	 */
	DISPLAY_UPGRADE_STATE((byte) 0x55);

	private final byte value;

	EnumDataVersion(byte value)
	{
		this.value = value;
	}

	/**
	 * 获取枚举值对应的字节值
	 *
	 * @return 值
	 */
	public byte getValue()
	{
		return value;
	}

	/**
	 * 获取枚举值的16进制表示
	 *
	 * @return 16进制字符串
	 */
	public String toHexString()
	{
		byte[] s1 =
		{ value };
		return HexUtils.bytesToHexString(s1);
	}

	/**
	 * 枚举值的字符表示
	 *
	 * @return 字符串
	 */
	public String toChar()
	{
		return "" + (char) value;
	}

	/**
	 * 数据是否加密
	 *
	 * @return true or false
	 */
	public boolean isEncrypt()
	{
		// The sign bit of the byte: every constant here is below 0x80, so all report encrypted.
		return ((value >> 7) & 0x01) == 0;
	}

	/**
	 * 获取数据方向
	 *
	 * @return 返回数据传输方向(EnumDeviceName对象),DEVICE或MOBILE
	 */
	public EnumDeviceName getDirection()
	{
		// Bit 0 set means mobile, e.g. 0x31 gives MOBILE, 0x30 gives DEVICE.
		return ByteArrayUtils.getBit(value, (byte) 0) == 0 ? EnumDeviceName.DEVICE : EnumDeviceName.MOBILE;
	}

	/**
	 * 获取数据目标
	 *
	 * @return 返回数据目标(EnumDeviceName对象),DEVICE或MOBILE
	 */
	public EnumDeviceName getTarget()
	{
		// Only ever returns DEVICE or MOBILE, the opposite of getDirection.
		return getDirection().equals(EnumDeviceName.MOBILE) ? EnumDeviceName.DEVICE : EnumDeviceName.MOBILE;
	}
}
