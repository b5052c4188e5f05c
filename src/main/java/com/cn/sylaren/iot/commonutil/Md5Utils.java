package com.cn.sylaren.iot.commonutil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 相关方法
 */
public class Md5Utils
{
	/**
	 * 字符串(UTF-8)的 MD5,大写十六进制
	 */
	public static String string2Md5(String str)
	{
		try
		{
			// MD5 must be present on every Java platform, so the catch is not expected to run. A
			// null str throws.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// Always 32 characters. It is upper-cased here whatever case the hex helper returns.
			return HexUtils.bytesToHexString(digest).toUpperCase();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
