/*
 * Drives the discovery-and-bind stage of provisioning. analysisModuleData reassembles packets from
 * a module, decrypts them through DataHandlerFactory, reports discovery to the listener and
 * prepares the encrypted reply. homeWifiAndBind waits for the phone to rejoin the home network and
 * then calls bind, which retries the bind request until the server answers. The handler chosen
 * during analysis is kept in baseDataHandler and reused by bind, so analysisModuleData must
 * succeed before bind runs. Reassembly state lives in static fields, so every instance shares it,
 * and startConfig clears it before each run.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.factory.BaseSmartLinkConfig;
import com.cn.sylaren.iot.android.smartlink.utils.WifiUtil;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.commonutil.SystemUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.orhanobut.logger.Logger;

public class BaseSearchTargetConfig extends BaseSmartLinkConfig {
    private static final String TAG = BaseSearchTargetConfig.class.getSimpleName();

    protected BaseDataHandler baseDataHandler;

    /**
     * Payload bytes collected from split packets so far; it is static, so all instances share it.
     */
    private static byte[] cache = new byte[0];// 缓存收到的数据包
    /**
     * Index of the last accepted split packet; 0xFF is -1 as a signed byte and means none yet, so
     * index 0 can be accepted first.
     */
    private static byte cacheIndex = (byte) 0xFF;// 包头序号，首次默认-1
    /**
     * Set false before each bind request and true by either callback; the bind loop polls it to
     * wait until the request has finished.
     */
    static volatile boolean isFinish = false;


    protected String deviceId;// 模组ID

    /**
     * Keeps the bind loop running; the success callback clears it on success or on a 404 reply,
     * and volatile makes writes from other threads visible to the loop.
     */
    protected volatile boolean bindLoop = false;

    public BaseSearchTargetConfig(Context ctx) {
        super(ctx);
    }

    @Override
    public void startConfig() {
        // Resets the shared reassembly state so packets from an earlier run are not merged into
        // this one.
        cache=new byte[0];
        cacheIndex=(byte) 0xFF;
        super.startConfig();
    }

    @Override
    public void connectGateway() {

    }

    @Override
    public void stopConfig() {
        super.stopConfig();
    }

    @Override
    public void bind(String authorization, PrdDevices devices) {
        // Identifiers found during analysis take precedence; the device record fills only those
        // still null.
        if (moduleMacAddress == null) {
            moduleMacAddress = devices.getMacAddr();
        }
        if (deviceId == null) {
            deviceId = devices.getDeviceId();
        }
        boolean isSuccess = true;
        // Either the MAC or the deviceId is enough, but authorization must be non-null.
        if ((StringUtils.isEmpty(moduleMacAddress) && StringUtils.isEmpty(deviceId)) || authorization == null) {
            isSuccess = false;
        }
        if (!isSuccess) {
            if (StringUtils.isEmpty(moduleMacAddress)) {
                Logger.e(TAG + " mac为空");
            }
            if (StringUtils.isEmpty(deviceId)) {
                Logger.e(TAG + " deviceId为空");
            }
            if (StringUtils.isEmpty(authorization)) {
                Logger.e(TAG + " authorization为空");
            }
            smartLinkListener.onError(generateResult("模组未上报标识信息", EnumConfigStep.bind));
            return;
        }
        bindLoop = true;
        int bindFailCount = 0;// 累计失败次数，上限80次
        // The counter runs from 0 to 80 inclusive, so at most 81 requests are made; the loop ends
        // early when a callback clears bindLoop.
        while (bindFailCount <= 80 && bindLoop) {
            Logger.i(TAG + " 请求绑定, 当前失败次数=" + bindFailCount);
            isFinish = false;
            baseDataHandler.bind(authorization, devices, new IHttpCallback() {
                @Override
                public void success(JSONObject jsonObject) {
                    String dataStr = jsonObject.toJSONString();
                    if (dataStr.length() > 100) {
                        dataStr = dataStr.substring(0, 100); // 截取前100个字符
                    }
                    Logger.i(TAG + " 请求绑定返回值:" + dataStr);
                    if (jsonObject.getBoolean(EnumConfigKey.success.name())) {
                        bindLoop = false; // 绑定成功
                        smartLinkListener.onBindSuccess(jsonObject);// 给APP
                        wifiConfigLoop = false;
                    } else {// 绑定接口调通，但返回异常
                        // A 404 reply stops retrying and is passed on as an error; any other
                        // unsuccessful reply leaves bindLoop set, so the loop tries again.
                        if (jsonObject.getIntValue("code") == 404) {
                            wifiConfigLoop = false;
                            bindLoop = false;
                            smartLinkListener.onError(jsonObject);
                        }
                    }
                    isFinish = true;
                }

                @Override
                public void error(JSONObject jsonObject) {
                    // 绑定接口异常，直接循环再试
                    Logger.i(TAG + " 请求绑定异常:" + jsonObject.toJSONString());
                    isFinish = true;
                }
            });
            // Blocks this thread, polling every 300 ms, until a callback marks the request done,
            // so requests never overlap.
            while (!isFinish) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            SystemUtils.sleep(1);
            bindFailCount++;
        }
        // bindLoop is still set here only when every attempt was used without success or a 404.
        if (bindLoop) {// 失败次数达到上限仍未绑定成功
            smartLinkListener.onError(generateResult("绑定失败", EnumConfigStep.bind));
        }
    }

    /**
     * 解密模组发来的数据并生成设备对象，同时通知APP发现结果
     */
    public PrdDevices analysisModuleData(boolean isSplit, byte[] received, String aesKey, EnumConfigType configType) {
        PrdDevices devices = null;
        //处理分包数据0x04
        if (isSplit && received.length >= 2 && received[0] == 4 && received[1] == 0) {
            byte totalPackage;  // 分包总个数
            byte currPackContent;  // 当前包头序号
            int subDataLen;  // 当前包有效数据长度
            byte[] subData;  // 1个数据包的子包，有效数据

            if (received.length < 5) {
                Logger.e(TAG + " 数据包长度不足. length=" + received.length);
                return null;
            }
            currPackContent = received[2];
            totalPackage = received[3];
            subDataLen = (received[4] & 0xFF);
            if (subDataLen > received.length - 5) {
                Logger.e(TAG + " 数据包有效数据长度超出实际长度. subDataLen=" + subDataLen + ",length=" + received.length);
                return null;
            }
            // Drops any packet whose index is not above the last accepted one; while cacheIndex is
            // -1 the second test fails, so the first packet always passes.
            if (currPackContent <= cacheIndex && cacheIndex > -1) {
                Logger.i(TAG + " 重复收到的数据包德育. index=" + currPackContent + ",cacheIndex=" + cacheIndex);
                return null;
            }
            cacheIndex = currPackContent;// 记录当前包头序号
            // 拆出有效数据部分
            subData = ByteArrayUtils.subBytes(received, 5, subDataLen);
            // 合并当前包数据到缓存
            cache = ByteArrayUtils.concat(cache, subData);
            // 最后1包收到后，进入解析流程
            if (cacheIndex < (totalPackage - 1)) {
                Logger.i(TAG + " 没收完数据包，等下一个数据包过来,cacheIndex=" + cacheIndex + " total=" + totalPackage);
                return null;
            }
        } else {
            // An unsplit packet replaces the buffer entirely.
            cache = received;
        }
        Logger.i(TAG + " 组合后的cache=" + HexUtils.bytesToHexString(cache));

        // Keys shorter than 16 characters are padded with '*', so a 10-character key gains 6;
        // longer keys are kept as they are.
        StringBuilder paddedKey = new StringBuilder(aesKey); //补成16个字符
        while (paddedKey.length() < 16) {  // 密钥不够16位，用*补齐
            paddedKey.append('*');
        }
        String id = jsonObjectCode.getString(EnumConfigKey.code.toString());
        baseDataHandler = DataHandlerFactory.decoder(cache, paddedKey.toString(), homeWifiSsid, homeWifiPwd, accessKey, accessIv, id);
        if (baseDataHandler == null) {
            Logger.e(TAG + " 模块发给APP的数据解密失败");
            // 清空缓存和包头序号，模组重发的数据包可以重新组包
            cache = new byte[0];
            cacheIndex = (byte) 0xFF;
            return null;
        }
        // Only the payload is cleared on success; cacheIndex keeps the last index until
        // startConfig or a decode failure resets it.
        cache = new byte[0];
        devices = baseDataHandler.readValues();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(EnumConfigKey.configType.toString(), configType);
        jsonObject.put(EnumConfigKey.step.toString(), EnumConfigStep.discovery);

        // The error result carries only configType and step.
        if (devices == null) {
            smartLinkListener.onError(jsonObject);
            return null;
        } else {
            // 收到发现回复后，给APP提前发数据
            JSONObject discoveryData = new JSONObject();
            discoveryData.put(EnumConfigKey.code.toString(), id);
            jsonObject.put(EnumConfigKey.data.toString(), discoveryData);
            smartLinkListener.onDiscoverySuccess(jsonObject);
            // 组合下一步绑定的设备唯一标识、密钥值
            deviceId = discoveryData.getString(EnumConfigKey.deviceId.name());
            moduleMacAddress = discoveryData.getString(EnumConfigKey.macAddress.name());
            // The encrypted reply for the module is stored both in the discovery data and on the
            // device record returned to the caller.
            byte[] senData = baseDataHandler.prepareSend();
            discoveryData.put(EnumConfigKey.data.name(), senData);
            devices.setModelId(modelId);
            devices.setData(senData);//数据密钥
            devices.setConfigType(configType.ordinal());
        }
        if (devices != null) {
            Logger.i(TAG + "模组数据解析:" + JSONObject.toJSONString(devices));
        }

        return devices;
    }

    /**
     * Checks the SSID after each wait and asks WifiUtil to join the home network while it differs;
     * count records attempts and is set to 0 only on success, which is the only case that calls
     * bind.
     */
    public void homeWifiAndBind(PrdDevices devices) {
        int count = 1;
        while (true) {
            if (count <= 0 || count >= 20) {
                break;
            }
            SystemUtils.sleep(3);
            String ssid = NetworkUtils.getSSID();
            Logger.i(TAG + " 切回家庭WIFI前检查连接，当前 ssid=" + ssid + ";准备连接:" + homeWifiSsid);
            if (ssid.equals(homeWifiSsid)) {
                Logger.i(TAG + " 切回家庭WIFI成功，准备调用绑定接口");
                WifiUtil.getInstance().disableAp("SETUP_AP");
                count = 0;
                break;
            }
            // From 19 onward an error is reported instead of another switch request, and the loop
            // exits once count reaches 20.
            if (++count >= 19) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(EnumConfigKey.step.toString(), EnumConfigStep.bind);
                jsonObject.put(EnumConfigKey.msg.toString(), "自动切换原热点失败，请重试");
                smartLinkListener.onError(jsonObject);
            } else {
                WifiUtil.getInstance().changeToWifi(homeWifiSsid, homeWifiPwd);
            }
        }
        if (count == 0) {
            bind(authorization, devices);
        }
    }
}
