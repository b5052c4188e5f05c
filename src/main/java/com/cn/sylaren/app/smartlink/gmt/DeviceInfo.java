package com.cn.sylaren.app.smartlink.gmt;

import lombok.Data;

/**
 * 配网后设备上报的地址
 */
@Data
public class DeviceInfo {
    /**
     * Plain text as the device reported it; no format is checked here.
     */
    private String ip;
    private String mac;
}
