package com.cn.sylaren.iot.commonutil;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;

/**
 * 字节数组相关方法
 */
public class ByteArrayUtils
{
	/**
	 * 截取字节数组
	 *
	 * @param src   源数组
	 * @param begin 起始位置
	 * @param count 截取长度
	 */
	public static byte[] subBytes(byte[] src, int begin, int count)
	{
		// count must fit in src from begin onward. Otherwise arraycopy throws; a negative count
		// fails when the array is created.
		byte[] bs = new byte[count];
		System.arraycopy(src, begin, bs, 0, count);
		return bs;
	}

	/**
	 * 拼接两个字节数组
	 */
	public static byte[] concat(byte[] first, byte[] second)
	{
		// The result is always a new array, even when one input is empty. A null input throws.
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * int 转为 2 字节(大端)
	 */
	public static byte[] intToByteArray(int value)
	{
		// Only the low 16 bits are kept. For example, 0x1234 gives {0x12, 0x34} and 65536 gives
		// {0, 0}.
		return new byte[] { (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF) };
	}

	/**
	 * 取 byte 第 index 位(0 为最低位)
	 *
	 * @return 0 或 1
	 */
	public static int getBit(byte value, byte index)
	{
		// For index 0 to 7 this is that bit of value. For example, 0x05 with index 2 gives 1.
		return (value >> index) & 0x01;
	}

	public static byte[] longToBytes(long values)
	{
		return WhrEncryptUtils.longToBytes(values);
	}

	public static long bytesToLong(byte[] buffer)
	{
		return WhrEncryptUtils.bytesToLong(buffer);
	}

	public static String bytesToBinaryStringWithSpace(byte[] bs)
	{
		return WhrEncryptUtils.bytesToBinaryStringWithSpace(bs);
	}
}
