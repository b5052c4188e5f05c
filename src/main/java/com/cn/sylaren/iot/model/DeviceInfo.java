package com.cn.sylaren.iot.model;

import lombok.Data;

/**
 * 设备信息(绑定及控制时使用)
 */
@Data
public class DeviceInfo {
    private String mac;
    private String deviceId;
    private String modelId;
    private String supplierId;
    private String token;
    private String longitude;
    private String latitude;
    private String pcbPlatformId;
    private String pcbPlatformModelHigh;
    private String pcbPlatformModelLow;
    private String pcbPlatformModelVersion;
    private String accessKey;
    private String accessIv;
    private String deviceDescription;
    private String userAuthorization;
    private String controlIp;
    /**
     * Stays 0 until set. In the bind test, RequestBindDevice fills it with the cloud's port.
     */
    private int controlPort;
    /** 设备的主用户 */
    private UserInfo bindMainUser;
}
