package com.cn.sylaren.iot.commonutil;

import com.cn.sylaren.iot.constants.EnumRunPlatform;
import com.cn.sylaren.iot.constants.WhrPublicConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台级的工具方法 所有方法均为静态方法
 *
 */
public class SystemUtils
{
	private static final Logger log = LoggerFactory.getLogger(SystemUtils.class);

	/**
	 * 设置使当前线程沉睡(停留)一定时间 (单位:秒) <br>
	 * 本方法手动处理了InterruptedException异常
	 * 
	 * @param seconds
	 *            要让线程停留的秒数
	 */
	public static void sleep(int seconds)
	{
		try
		{
			// The long literal keeps seconds * 1000 from overflowing int for large values.
			Thread.sleep(seconds * 1000L);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored, so callers can see that the sleep ended early.
			Thread.currentThread().interrupt();
			if (log.isErrorEnabled())
			{
				log.error(e.toString());
			}
		}
	}

	/**
	 * 在命令行执行命令
	 * 
	 * @param command
	 *            要执行的命令
	 * @param needWaitFor
	 *            是否等待命令执行结束
	 * @return 执行结果, 如发生异常, 返回null
	 */
	public static String exec(String command, boolean needWaitFor)
	{
		String os = WhrPublicConstants.OS;
		Runtime runtime = Runtime.getRuntime();
		String[] cmds;
		Process process = null;
		try
		{
			// OS holds the EnumRunPlatform description, so "windows" matches here.
			if (os != null && os.toLowerCase().contains("win"))
			{
				cmds = new String[3];
				cmds[0] = "cmd";
				cmds[1] = "/c";
				cmds[2] = command;
			}
			else
			{
				cmds = new String[3];
				cmds[0] = "/bin/bash";
				cmds[1] = "-c";
				cmds[2] = command;
			}
			process = runtime.exec(cmds);
			// stderr is drained on its own thread, so a command that writes much to it cannot block.
			final InputStream errorStream = process.getErrorStream();
			new Thread(() ->
			{
				try
				{
					while (errorStream.read() != -1)
					{
					}
				}
				catch (IOException ignored)
				{
				}
			}).start();

			InputStream inputStream = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(isr);
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null)
			{
				// Line breaks are dropped, so multi-line output is joined into one string.
				sb.append(line);
			}
			if (needWaitFor)
			{
				// Waits only after the output is read, so the command cannot block on a full pipe.
				process.waitFor();
			}
			return sb.toString();
		}
		catch (IOException | InterruptedException e)
		{
			if (log.isErrorEnabled())
			{
				log.error(e.toString());
			}
		}
		finally
		{
			if (process != null)
			{
				process.destroy();
			}
		}
		return null;
	}

	/**
	 * 获取操作系统类型
	 * 
	 * @return 返回操作系统类型<code>(EnumRunPlatform)</code>
	 */
	public static EnumRunPlatform detectOs()
	{
		Properties properties = System.getProperties();
		// Lower-cased with a fixed locale so the match against the lower-case enum descriptions
		// does not depend on the default locale.
		String os = properties.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		// Android is detected from the VM vendor, since os.name reports Linux there.
		String vendor = properties.getProperty("java.vm.vendor").toLowerCase(Locale.ENGLISH);
		if (os.contains(EnumRunPlatform.Windows.toString()))
		{
			return EnumRunPlatform.Windows;
		}
		else if (vendor.contains(EnumRunPlatform.Android.toString()))
		{
			return EnumRunPlatform.Android;
		}
		else
		{
			return EnumRunPlatform.Linux;
		}
	}
}
