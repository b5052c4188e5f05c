package com.cn.sylaren.iot.constants;

/**
 * 操作系统类型
 */
public enum EnumMobileOs
{
	/**
	 * 安卓
	 */
	android(1),

	/**
	 * 苹果
	 */
	ios(2),
	
	/**
	 * Windows Phone
	 */
	windows(3),
	
	/**
	 * BlackBerry
	 */
	blackberry(4),
	
	/**
	 * 鸿蒙
	 */
	harmony(5);
	
	private final int value;
	
	EnumMobileOs(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * 根据数值获取枚举
	 * @param value 操作系统类型数值
	 * @return 操作系统类型
	 */
	public static EnumMobileOs getEnumOs(int value)
	{
		// Linear scan over five constants; returns null for an unknown value, so callers must
		// check.
		for(EnumMobileOs os : EnumMobileOs.values())
		{
			if(os.getValue()==value)
			{
				return os;
			}
		}
		return null;
	}
}
