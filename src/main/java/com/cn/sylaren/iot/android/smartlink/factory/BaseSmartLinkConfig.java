/*
 * Base for the provisioning methods, holding the context, home Wi-Fi credentials, location, model
 * and brand, the server keys and the listener, and leaving connecting and binding to subclasses.
 * SmartLinkFactory builds one and then calls setParam, sets the listener, then sets the access
 * key, IV and code object, so all are filled before the caller receives it. The loop flags are
 * plain booleans: startConfig, stopConfig and stopDiscover only change them and stop no work
 * themselves.
 */
package com.cn.sylaren.iot.android.smartlink.factory;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;

public abstract class BaseSmartLinkConfig {

    protected Context context;

    protected boolean enableUdpListener;

    /**
     * wifiConfigLoop and discoveryLoop are false until startConfig runs; stopDiscover clears only
     * discoveryLoop, so configuration can continue after discovery ends.
     */
    protected boolean wifiConfigLoop;

    protected boolean discoveryLoop;

    protected String moduleMacAddress;

    protected String bluetoothName;

    /**
     * The whole data object from the factory params; accessKey and accessIv are read from this
     * same object.
     */
    protected JSONObject jsonObjectCode;

    protected String accessKey;

    protected String accessIv;

    protected String modelId;

    protected long latitude;

    protected long longitude;

    protected int brandId;

    protected String homeWifiSsid;

    protected String homeWifiPwd;

    /**
     * 授权码
     */
    protected String authorization;

    public boolean isEnableUdpListener() {
        return enableUdpListener;
    }

    public void setEnableUdpListener(boolean enableUdpListener) {
        this.enableUdpListener = enableUdpListener;
    }

    public boolean isWifiConfigLoop() {
        return wifiConfigLoop;
    }

    public void setWifiConfigLoop(boolean wifiConfigLoop) {
        this.wifiConfigLoop = wifiConfigLoop;
    }

    public boolean isDiscoveryLoop() {
        return discoveryLoop;
    }

    public void setDiscoveryLoop(boolean discoveryLoop) {
        this.discoveryLoop = discoveryLoop;
    }

    public String getModuleMacAddress() {
        return moduleMacAddress;
    }

    public void setModuleMacAddress(String moduleMacAddress) {
        this.moduleMacAddress = moduleMacAddress;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public JSONObject getJsonObjectCode() {
        return jsonObjectCode;
    }

    public void setJsonObjectCode(JSONObject jsonObjectCode) {
        this.jsonObjectCode = jsonObjectCode;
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

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public long getLatitude() {
        return latitude;
    }

    public void setLatitude(long latitude) {
        this.latitude = latitude;
    }

    public long getLongitude() {
        return longitude;
    }

    public void setLongitude(long longitude) {
        this.longitude = longitude;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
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

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    /**
     * Public and null until setSmartLinkListener runs; no code in this class checks it for null.
     */
    public SmartLinkListener smartLinkListener;

    public void setSmartLinkListener(SmartLinkListener smartLinkListener) {
        this.smartLinkListener = smartLinkListener;
    }

    /**
     * 构造
     *
     * @param context
     */
    public BaseSmartLinkConfig(Context context) {
        this.context = context;
    }

    /**
     * 开始配网程序
     */
    public void startConfig() {
        // Sets both loop flags; calling it again while they are already set changes nothing.
        this.wifiConfigLoop = true;
        this.discoveryLoop = true;
    }

    /**
     * 停止配网程序
     */
    public void stopConfig() {
        // Clears both flags so a later startConfig can set them again; keys, credentials and the
        // listener are not reset.
        this.wifiConfigLoop = false;
        this.discoveryLoop = false;
    }

    /**
     * 停止发现
     */
    public void stopDiscover() {
        // Leaves wifiConfigLoop unchanged.
        this.discoveryLoop = false;
    }

    /**
     * 获得返回
     *
     * @param msg
     * @param step
     * @return
     */
    public JSONObject generateResult(String msg, EnumConfigStep step) {
        // Builds a fresh object on each call. For example, generateResult("timeout",
        // EnumConfigStep.getCode) yields msg "timeout" and step holding the enum constant itself,
        // not its string.
        JSONObject result = new JSONObject();
        result.put(EnumConfigKey.msg.toString(), msg);
        result.put(EnumConfigKey.step.toString(), step);
        return result;
    }

    /**
     * 设置其他参数
     *
     * @param params
     */
    public void setParam(JSONObject params) {
        // ssid and password are read by their enum key names; a missing key gives null here
        // without error, while a null params object throws at once.
        setHomeWifiSsid(params.getString(EnumConfigKey.ssid.toString()));
        setHomeWifiPwd(params.getString(EnumConfigKey.password.toString()));
        // longitude, latitude and brandId come back boxed and are unboxed into primitive setters.
        // A missing key therefore throws NullPointerException, and every field set after it in
        // this method stays unset, e.g. a missing longitude leaves latitude, modelId, brandId and
        // authorization unset.
        setLongitude(params.getLong("longitude"));
        setLatitude(params.getLong("latitude"));
        setModelId(params.getString("modelId"));
        setBrandId(params.getInteger("brandId"));
        setAuthorization(params.getString(EnumConfigKey.authorization.toString()));
    }

    /**
     * 连接网关
     */
    public abstract void connectGateway();

    public abstract void bind(String accessToken, PrdDevices prdDevices);

}
