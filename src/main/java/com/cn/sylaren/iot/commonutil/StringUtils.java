/*
 * Static helpers for null and empty checks, regex-based format tests, small text rewrites and Java
 * serialization to bytes. isEmpty is the shared base: padNumber, isNumeric, isChinese,
 * stringFilter and isNotEmpty all build on it, and isNotNull negates isNull. There is no mutable
 * state. The integer and decimal patterns are compiled once as constants, while the phone and
 * character-class patterns are compiled on every call.
 */
package com.cn.sylaren.iot.commonutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils
{
	private static final Logger log = LoggerFactory.getLogger(StringUtils.class);

	/**
	 * The whole string must match one of two branches: "1" followed by ten digits, or an optional
	 * "+" country code, an optional area code in optional parentheses and an optional dash, then 7
	 * or 8 digits. For example, "12345678901" matches the first branch.
	 */
	static final String PATERN_PHONE_NUMBER = "1([\\d]{10})" + "|((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8}";

	/**
	 * An optional sign followed by at least one digit.
	 */
	static final Pattern PATTERN_INTEGER = Pattern.compile("^[-+]?[\\d]+$");

	/**
	 * An optional sign, digits and at most one dot, with at least one digit.
	 */
	static final Pattern PATTERN_DOUBLE = Pattern.compile("^[-+]?(\\d+\\.?\\d*|\\.\\d+)$");

	/**
	 * All members are static, so an instance holds nothing.
	 */
	public StringUtils()
	{

	}

	/**
	 * Writes obj with Java serialization into an in-memory buffer and returns the bytes. Any
	 * exception while writing, such as a non-serializable object, returns null instead. Each
	 * stream is closed in its own try, so a failed close of one still lets the other close.
	 */
	@Deprecated
	public static byte[] serialize(Object obj)
	{

		ByteArrayOutputStream byteOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try
		{
			byteOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteOutputStream);
			objectOutputStream.writeObject(obj);
			return byteOutputStream.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (objectOutputStream != null)
				{
					objectOutputStream.close();
				}
			}
			catch (IOException e)
			{
				if (log.isErrorEnabled())
				{
					log.error("流关闭失败:" + e);
				}
			}
			try
			{
				if (byteOutputStream != null)
				{
					byteOutputStream.close();
				}
			}
			catch (IOException e)
			{
				if (log.isErrorEnabled())
				{
					log.error("流关闭失败:" + e);
				}
			}
		}
	}

	/**
	 * 去掉单引号和双引号
	 *
	 * @param text
	 *            要处理的源字符串
	 * @return 处理后的字符串
	 */
	@Deprecated
	public static String removeQuotes(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.replace("'", "").replace("\"", "");
	}

	/**
	 * 将源字符串中的单双引号消除.<br />
	 * 单引号:&#39;<br />
	 * 双引号:&quot;
	 *
	 * @param text
	 *            要处理的源字符串
	 * @return 处理后的字符串
	 */
	@Deprecated
	public static String replaceQuotes(String text)
	{
		return text.replace("'", "&#39;").replace("\"", "&quot;");
	}

	/**
	 * 每个字符转为数字并连接
	 *
	 * @param sourceStr
	 *            源字符串
	 * @return 处理后的字符串
	 */
	@Deprecated
	public static String string2Ascii(String sourceStr)
	{
		StringBuilder sb = new StringBuilder();
		int length = sourceStr.length();
		for (int i = 0; i < length; i++)
		{
			// Each char's UTF-16 code is appended in decimal with no separator, so "AB" gives
			// "6566" and the codes cannot be split apart again.
			int chartcode = sourceStr.charAt(i);
			sb.append(chartcode);
		}
		return sb.toString();
	}

	/**
	 * 去掉html标签
	 *
	 * @param inputString
	 *            源字符串
	 * @return 去掉html标签后的字符串
	 */
	@Deprecated
	public static String removeHtml(String inputString)
	{
		String htmlStr;

		String textStr = null;

		// Null input is logged and returns null rather than an empty string.
		if (inputString == null)
		{
			log.error("源字符串为null，无法删除html标签");
			return textStr;
		}
		htmlStr = inputString; // 含html标签的字符串
		try
		{
			int begin = 0;
			int end = 0;
			// 循环遍历，说明：总会找到最外层的一个<>，因此最外层大括号内的属性，必须用 双引号
			// 所有完整的html标签，must以<开始，>结束
			do
			{
				// This finds the first '<' and the first '>' after it, then cuts out that span
				// inclusive, repeating until no pair is left. For example, "a<b>c</b>" becomes
				// "ac</b>" and then "ac". A '>' with no '<' before it is kept.
				begin = htmlStr.indexOf('<');
				end = htmlStr.indexOf('>', begin);
				// When '<' is missing, begin is -1 and indexOf still searches from 0, so the begin
				// check is what ends the loop.
				if (begin >= 0 && end >= 0)
				{
					htmlStr = htmlStr.substring(0, begin) + htmlStr.substring(end + 1);
				}
				else
				{
					break;
				}
			} while (true);
			// This is assigned only after the loop finishes, so an exception leaves the result
			// null.
			textStr = htmlStr;
		}
		catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error(e.toString());
			}
		}
		return textStr;// 返回文本字符串
	}

	/**
	 * 把数字字符串前边补0
	 *
	 * @param num
	 *            要处理的数字
	 * @param numLen
	 *            要补到的长度
	 * @return 补0后的字符串
	 */
	public static String padNumber(String num, int numLen)
	{
		// Null or empty input is treated as "", so padNumber(null, 3) gives "000". padNumber("42",
		// 5) gives "00042", and input already at least numLen long is returned unchanged.
		num = isEmpty(num) ? "" : num;
		StringBuilder sb = new StringBuilder(num);
		while (sb.length() < numLen)
		{
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * 将输入的目录路径中的/ 、 /等修正为系统路径
	 *
	 * @param path
	 *            输入的路径
	 * @return 修正后的路径
	 */
	@Deprecated
	public static String fixSystemPath(String path)
	{
		if (path == null)
		{
			return null;
		}
		// Backslashes are replaced first, then "//" collapses to one separator, then any remaining
		// "/" is replaced. On Windows, "a//b" becomes "a\b".
		return path.replace("\\", File.separator).replace("//", File.separator).replace("/", File.separator);
	}

	/**
	 * 判断给定的字符串是否为手机号码.<br />
	 *
	 * @param number
	 *            字符串
	 * @return 如果为手机号, 返回true, 否则, 返回false
	 */
	public static boolean isPhoneNumber(String number)
	{
		if (number == null)
		{
			return false;
		}
		// Only 11-character strings reach the regex, so the 7-to-8-digit branch of the pattern can
		// match only in its longer forms.
		if (number.length() != 11)
		{
			return false;
		}
		return Pattern.matches(PATERN_PHONE_NUMBER, number);
	}

	public static boolean isInteger(String num)
	{
		if (num == null || "".equals(num))
		{
			return false;
		}
		// The anchors require the whole string: "+12" and "-7" pass, while "1.0" and "12a" fail.
		return PATTERN_INTEGER.matcher(num).matches();
	}

	/**
	 * 判断给定字符串是否为数字.<br />
	 * <i>本方法可以匹配小数点</i>
	 *
	 * @param digit
	 *            字符串
	 * @return true or false
	 * @see StringUtils#isInteger(java.lang.String)
	 */
	public static boolean isNumeric(String digit)
	{
		// "3." and ".5" are accepted and a lone "." is rejected, because the pattern needs at
		// least one digit.
		return !(isEmpty(digit)) && PATTERN_DOUBLE.matcher(digit).matches();
	}

	public static boolean isChinese(String str)
	{
		// ASCII letters and digits pass along with the CJK range 4E00 to 9FA5, so "abc123" returns
		// true.
		return !(isEmpty(str)) && Pattern.matches("[a-zA-Z0-9\\u4E00-\\u9FA5]+", str);
	}

	/**
	 * @param v 值
	 * @return true:空 false:不为空
	 */
	public static boolean isEmpty(String v)
	{
		if (v == null || v.length() == 0)
		{
			return true;
		}
		return false;
	}

	public static boolean isNotEmpty(String v)
	{
		return !(isEmpty(v));
	}

	public static boolean isBlank(String str)
	{
		// A whitespace-only string counts as blank, so "   " returns true, whereas isEmpty would
		// return false for it.
		if (str == null || str.length() == 0 || "".equals(str.trim()))
		{
			return true;
		}
		return false;
	}

	public static boolean isNotNull(Object v)
	{
		return !isNull(v);
	}

	/**
	 * 过滤特殊字符： 只保留中文、数字、英文
	 */
	public static String stringFilter(String str)
	{
		// Null or empty input returns null, not "".
		if (isEmpty(str))
		{
			return null;
		}
		// Every character outside ASCII letters, digits and the CJK range is removed, so "a-b c!"
		// becomes "abc".
		Pattern p = Pattern.compile("[^0-9a-zA-Z\\u4E00-\\u9FA5]");
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/**
	 * 判断对象是否为null
	 *
	 * @param v
	 *            输入对象
	 * @return true为空, false不空
	 */
	public static boolean isNull(Object v)
	{
		return v == null;
	}

}
