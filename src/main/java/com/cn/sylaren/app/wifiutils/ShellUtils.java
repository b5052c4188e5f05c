package com.cn.sylaren.app.wifiutils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 通过系统文件读取 mac address(Android 6.0 以上)
 */
public class ShellUtils {

    /**
     * Only the wlan0 interface is read.
     */
    private static final String WLAN_ADDRESS = "/sys/class/net/wlan0/address";

    public static String getLocalMAC() {
        // A missing or unreadable file, or an empty one, gives "" rather than null. Only the first
        // line is used, with spaces trimmed.
        try (BufferedReader reader = new BufferedReader(new FileReader(WLAN_ADDRESS))) {
            String mac = reader.readLine();
            return mac == null ? "" : mac.trim();
        } catch (IOException e) {
            return "";
        }
    }
}
