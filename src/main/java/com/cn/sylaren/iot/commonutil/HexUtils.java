package com.cn.sylaren.iot.commonutil;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;

/**
 * 十六进制字符串相关方法,实现见 {@link WhrEncryptUtils}
 */
public class HexUtils
{
	public static String bytesToHexString(byte[] src)
	{
		// Delegates to WhrEncryptUtils; any case or separator rules come from there.
		return WhrEncryptUtils.bytesToHexString(src);
	}

	public static byte[] hexStringToBytes(String hexString)
	{
		return WhrEncryptUtils.hexStringToBytes(hexString);
	}

	public static String string2AscIiHex(String str)
	{
		return WhrEncryptUtils.string2AscIIHex(str);
	}
}
