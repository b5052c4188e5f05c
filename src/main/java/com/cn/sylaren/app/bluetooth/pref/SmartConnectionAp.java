/*
 * Holds one SSID in a process-wide singleton, set by requestWifiConnect before credentials are
 * sent. getInstance is synchronized, so concurrent first calls still share one instance.
 */
package com.cn.sylaren.app.bluetooth.pref;

public class SmartConnectionAp {
    private String ssid;
    private static SmartConnectionAp instance;

    private SmartConnectionAp(){}

    public static synchronized  SmartConnectionAp getInstance() {
        if (null == instance) {
            instance = new SmartConnectionAp();
        }
        return instance;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
