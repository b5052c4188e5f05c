/*
 * Base for handlers that pack outgoing provisioning data and read incoming device data. It holds
 * the device identity, home Wi-Fi credentials, server access key and IV, the crypto key and IV,
 * the version, board platform bytes and the decrypted reply. Subclasses implement prepareSend to
 * build the bytes to send and readValues to turn stored data into a PrdDevices, while bind hands a
 * device to PrdDevicesV2Utils.bind. Which fields are set depends on the constructor: one sets only
 * the version, the other sets keys, credentials and received data but leaves ver null.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.http.PrdDevicesV2Utils;

/**
 * 复杂数值的指定加密组装、或数值拆分的抽象类
 */
public abstract class BaseDataHandler {

    /**
     * 应该触发的上行CMD
     */
    private byte upCmd;

    /**
     * MAC地址
     */
    private String macAddress;

    /**
     * 服务器ID
     */
    private String deviceId;

    /**
     * accessKey
     */
    private String accessKey;

    /**
     * accessIv
     */
    private String accessIv;

    /**
     * ssid
     */
    private String homeWifiSsid;

    /**
     * pwd
     */
    private String homeWifiPwd;

    /**
     * 加解密组、版本、签名的Key
     */
    private String key;

    /**
     * 加解密签名的IV
     */
    private String iv;

    /**
     * 版本号
     */
    private String ver;

    /**
     * PCB平台ID
     */
    private byte pcbPlatformId;

    /**
     * PCB平台机型高位
     */
    private byte pcbPlatformModelHigh;

    /**
     * PCB平台机型低位
     */
    private byte pcbPlatformModelLow;

    /**
     * PCB平台机型版本
     */
    private byte pcbPlatformModelVersion;

    /**
     * 解密后的接收数据
     */
    private byte[] receiveDecrypted;

    /**
     * 获得Code
     */
    private String code;

    /**
     * The platform bytes stay 0 until their setters run; neither constructor fills them.
     */
    public byte getPcbPlatformId() {
        return pcbPlatformId;
    }

    public void setPcbPlatformId(byte pcbPlatformId) {
        this.pcbPlatformId = pcbPlatformId;
    }

    public byte getPcbPlatformModelHigh() {
        return pcbPlatformModelHigh;
    }

    public void setPcbPlatformModelHigh(byte pcbPlatformModelHigh) {
        this.pcbPlatformModelHigh = pcbPlatformModelHigh;
    }

    public byte getPcbPlatformModelLow() {
        return pcbPlatformModelLow;
    }

    public void setPcbPlatformModelLow(byte pcbPlatformModelLow) {
        this.pcbPlatformModelLow = pcbPlatformModelLow;
    }

    public byte getPcbPlatformModelVersion() {
        return pcbPlatformModelVersion;
    }

    public void setPcbPlatformModelVersion(byte pcbPlatformModelVersion) {
        this.pcbPlatformModelVersion = pcbPlatformModelVersion;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getHomeWifiSsid() {
        return homeWifiSsid;
    }

    public void setHomeWifiSsid(String homeWifiSsid) {
        this.homeWifiSsid = homeWifiSsid;
    }

    public String getHomeWifiPwd() {
        return homeWifiPwd;
    }

    public void setHomeWifiPwd(String homeWifiPwd) {
        this.homeWifiPwd = homeWifiPwd;
    }

    /**
     * upCmd is 0 unless setUpCmd runs; no constructor sets it.
     */
    public byte getUpCmd() {
        return upCmd;
    }

    public void setUpCmd(byte upCmd) {
        this.upCmd = upCmd;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAccessIv() {
        return accessIv;
    }

    public void setAccessIv(String accessIv) {
        this.accessIv = accessIv;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns the stored array itself, and the setter stores the caller's array, so changes on
     * either side are seen by both.
     */
    public byte[] getReceiveDecrypted() {
        return receiveDecrypted;
    }

    public void setReceiveDecrypted(byte[] receiveDecrypted) {
        this.receiveDecrypted = receiveDecrypted;
    }

    /**
     * 构造
     */
    protected BaseDataHandler(String ver) {
        // Only the version is set; key, iv, credentials, received data and code stay null until
        // their setters run.
        this.ver = ver;
    }

    /**
     * 构造
     *
     * @param key
     * @param ssid
     * @param pwd
     * @param receiveDecrypted
     * @param accessKey
     * @param accessIv
     * @param code
     */
    protected BaseDataHandler(String key, String ssid, String pwd, byte[] receiveDecrypted, String accessKey, String accessIv, String code) {
        // key 同时用作 IV
        setKey(key);
        // The IV is set to the same string as the key, so getIv and getKey return equal values
        // until one of them is changed with its setter.
        setIv(key);
        setHomeWifiSsid(ssid);
        setHomeWifiPwd(pwd);

        // accessKey and accessIv are kept apart from key and iv, and this constructor leaves ver
        // null and the platform bytes at 0.
        setAccessKey(accessKey);
        setAccessIv(accessIv);
        setReceiveDecrypted(receiveDecrypted);
        // Assigned directly instead of through setCode, with the same effect, since setCode only
        // assigns.
        this.code = code;
    }

    /**
     * 读取设备信息
     */
    public abstract PrdDevices readValues();

    /**
     * 准备其它参数
     *
     * @return
     */
    public abstract byte[] prepareSend();

    /**
     * 绑定
     *
     * @param accessToken
     * @param prdDevices
     * @param callback
     */
    public void bind(String accessToken, PrdDevices prdDevices, IHttpCallback callback) {
        // Forwards the token, device and callback to PrdDevicesV2Utils.bind; the outcome is
        // reported through the callback, and subclasses can override this method since it is not
        // final.
        PrdDevicesV2Utils.bind(accessToken, prdDevices, callback);
    }

}
