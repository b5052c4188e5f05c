/*
 * Constants whose names serve as JSON keys; since toString is not overridden, toString and name
 * give the same key text.
 */
package com.cn.sylaren.iot.android.smartlink.constants;

public enum EnumConfigKey {

    step,
    configType,
    msg,
    code,
    data,
    macAddress,
    ip,
    deviceId,
    authorization,
    ssid,
    password,
    success,
    accessKey,
    accessIv,
    ver,
    pcbPlatformId,
    pcbPlatformModelHigh,
    pcbPlatformModelLow,
    pcbPlatformModelVersion;

}
