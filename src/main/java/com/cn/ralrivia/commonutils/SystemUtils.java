/*
 * Holds small system helpers: a sleep given in seconds, running a shell command and collecting its
 * output, and telling Windows, Android and Linux apart from system properties.
 */
package com.cn.ralrivia.commonutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统相关工具类
 */
public class SystemUtils {

    private static final Logger log = LoggerFactory.getLogger(SystemUtils.class);

    /**
     * 当前线程睡一会
     *
     * @param second 秒数
     */
    public static void sleep(int second) {
        try {
            // Seconds are turned into milliseconds by int multiplication. On interruption the flag
            // is set again, so callers further up can still see it.
            Thread.sleep(second * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
        }
    }

    /**
     * 执行操作系统命令
     *
     * @param command 命令
     * @param waitFor 是否等待命令结束
     * @return 命令输出，出错时为null
     */
    public static String exec(String command, boolean waitFor) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            String shell = "/bin/bash";
            String cmd = "-c";
            // cmd /c is used when the OS text contains "win" in any case. A null value falls
            // through to bash -c.
            if (WhrPublicConstants.OS != null && WhrPublicConstants.OS.toLowerCase().contains("win")) {
                shell = "cmd";
                cmd = "/c";
            }
            process = runtime.exec(new String[]{shell, cmd, command});
            // 单独线程读取错误输出，避免命令写满错误输出管道而阻塞
            final InputStream errorStream = process.getErrorStream();
            new Thread(() -> {
                try {
                    while (errorStream.read() != -1) {
                    }
                } catch (IOException ignored) {
                }
            }).start();
            String line;
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder result = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without separators, so output "a\nb" becomes "ab".
                result.append(line);
            }
            // 读完输出后再等待，避免命令写满输出管道而阻塞
            if (waitFor) {
                // With waitFor false, the method returns as soon as standard output closes,
                // without waiting for the exit status.
                process.waitFor();
            }
            return result.toString();
        } catch (IOException | InterruptedException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
            return null;
        } finally {
            if (process != null) {
                // Runs on every path. A command still running after its output closed is ended
                // here.
                process.destroy();
            }
        }
    }

    /**
     * 识别当前系统是那个操作系统
     *
     * @return 当前平台
     */
    public static EnumPlatform detectOs() {
        Properties props = System.getProperties();

        String os = props.getProperty("os.name").toLowerCase(Locale.ENGLISH);

        String vmvendor = props.getProperty("java.vm.vendor").toLowerCase(Locale.ENGLISH);

        // Windows is chosen when os.name contains "windows". Otherwise Android is chosen when the
        // VM vendor contains "android", and every other system counts as Linux, so "Mac OS X"
        // gives Linux.
        return os.contains(EnumPlatform.Windows.toString()) ? EnumPlatform.Windows : vmvendor.contains(EnumPlatform.Android.toString()) ? EnumPlatform.Android : EnumPlatform.Linux;
    }
}
