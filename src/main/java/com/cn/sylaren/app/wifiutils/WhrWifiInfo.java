package com.cn.sylaren.app.wifiutils;

import lombok.Data;

/**
 * 当前连接的wifi信息
 */
@Data
public class WhrWifiInfo {
    private String ssid;
    private int frequency;
    private boolean is5G;
    private String gateway;
    private String ipAddress;
    private String mac;

    /**
     * Written out by hand so the accessor names are fixed as getIs5G and setIs5G.
     */
    public boolean getIs5G() {
        return is5G;
    }

    public void setIs5G(boolean is5G) {
        this.is5G = is5G;
    }
}
