package com.cn.sylaren.iot.android.smartlink.utils;

public class WifiUtil {

    /**
     * 从地址中取出域名,如 "https://host:8002/path" 得到 "host"
     */
    public static String getDomainName(String url) {
        // An address with no scheme is used unchanged. The path is cut off before the port, so a
        // ':' in the path cannot shorten the host.
        String domain = url.replaceFirst("^[a-zA-Z]+://", "");
        int end = domain.indexOf('/');
        if (end >= 0) {
            domain = domain.substring(0, end);
        }
        end = domain.indexOf(':');
        return end >= 0 ? domain.substring(0, end) : domain;
    }
}
