/*
 * Lists the three platforms the program recognises. toString returns the lowercase description,
 * which SystemUtils.detectOs compares against the lowercased os.name and VM vendor, and which
 * WhrPublicConstants stores as OS.
 */
package com.cn.sylaren.iot.constants;

/**
 * 程序运行的平台<br>
 * 支持的平台,<code>Linux(linux)</code>,<code>Android(android)</code>,<code>Windows(windows)</code>
 * 
 */
public enum EnumRunPlatform
{
	/**
	 * linux平台.
	 */
	Linux("linux"),

	/**
	 * Andriod平台.
	 */
	Android("android"),

	/**
	 * Windows平台.
	 */
	Windows("windows");

	/**
	 * 平台字符串描述.
	 */
	private final String description;

	private EnumRunPlatform(String str)
	{
		description = str;
	}

	@Override
	public String toString()
	{
		return description;
	}
}
