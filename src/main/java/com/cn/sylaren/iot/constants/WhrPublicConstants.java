/*
 * When the class loads, the static block detects the platform, stores its name in OS, works out
 * RUN_PATH and logs the local IP at debug level. RUN_PATH is the folder holding the running jar,
 * or otherwise the class-path root. These public mutable statics are read elsewhere;
 * SystemUtils.exec reads OS to choose between cmd and bash. CERTIFICATE_PATH starts as null and is
 * not set in this class.
 */
package com.cn.sylaren.iot.constants;

import com.cn.ralrivia.commonutils.NetworkUtils;
import com.cn.sylaren.iot.commonutil.SystemUtils;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统中的公共的常量
 * 
 */
public class WhrPublicConstants
{
	private final static Logger log = LoggerFactory.getLogger(WhrPublicConstants.class);

	/**
	 * 当前jar包执行路径.
	 */
	public static String RUN_PATH;
	
	/**
	 * 证书地址
	 */
	public static String CERTIFICATE_PATH = null;

	/**
	 * 程序运行平台.
	 */
	public static String OS;

	static
	{
		EnumRunPlatform os = SystemUtils.detectOs();
		OS = os.toString();
		if (log.isDebugEnabled())
		{
			log.debug("Current OS is:" + OS);
		}

		String libPath;
		if (os.equals(EnumRunPlatform.Android))
		{
			libPath = "/assets";
		}
		else
		{
			// Resolving "./" through the context class loader yields the class-path root. When it
			// is missing, the JVM working directory is used instead.
			URL libUrl = Thread.currentThread().getContextClassLoader().getResource("./");
			if (libUrl == null)
			{
				libPath = System.getProperty("user.dir");
			}
			else
			{
				libPath = libUrl.getPath();
			}
			if (os.equals(EnumRunPlatform.Windows))
			{
				// Encoded spaces are decoded and file URL prefixes are stripped, then the leading
				// slash before the drive letter and any trailing slash are trimmed. For example,
				// "/C:/app/lib/" becomes "C:/app/lib".
				libPath = libPath.replace("%20", " ").replace("file://", "").replace("file:/", "").replace("file:\\", "");
				if (libPath.startsWith("/"))
				{
					libPath = libPath.substring(1);
				}
				if (libPath.endsWith("/"))
				{
					libPath = libPath.substring(0, libPath.length() - 1);
				}
			}
			else
			{
				libPath = libPath.replace("file://", "/").replace("file:/", "/").replace("file:\\", "\\");
			}
		}
		// 如果为jar包，还需要再次截取，获取当前jar包所在的文件夹
		int index = libPath.indexOf(".jar!/");
		if (index > 0)
		{
			String temp = libPath.substring(0, index + 4);
			temp = temp.substring(0, temp.lastIndexOf('/'));
			RUN_PATH = temp;
		}
		else
		{
			RUN_PATH = libPath;
		}

		if (log.isDebugEnabled())
		{
			log.debug("current jar execute directory is : " + RUN_PATH);
			log.debug("LOCAL IP ADDRESS:" + NetworkUtils.getLocalIp());
		}
	}
}
