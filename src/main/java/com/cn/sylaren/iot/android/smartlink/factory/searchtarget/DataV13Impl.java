/*
 * Handles the JSON module protocol. readValues parses the decrypted reply as a JSON object into a
 * device record. prepareSend builds a JSON object of credentials, home Wi-Fi details and control
 * and info server settings, logs it with secrets filtered out, and encrypts it for the module.
 * prepareSend may update the shared control protocol and URL in InfoCloudConstants, so later calls
 * see the new values.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumFrameVersion;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.utils.WifiUtil;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.EnumControlProtocol;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.orhanobut.logger.Logger;

import java.util.Arrays;

/**
 * 1.3版本的APP与模组通讯数据，使用json格式
 */
class DataV13Impl extends BaseDataHandler {

    protected DataV13Impl(String ver) {
        super(ver);
    }

    protected DataV13Impl(String key, String homeWifiSsid, String homeWifiPwd, byte[] data, String accessKey, String accessIv, String code) {
        super(key, homeWifiSsid, homeWifiPwd, data, accessKey, accessIv, code);
        setUpCmd(EnumFrameVersion.device_v3.getValue());
    }

    @Override
    public PrdDevices readValues() {
        // Decoded with the platform default charset; a missing numeric key yields a null Byte,
        // which string concatenation turns into "null".
        JSONObject jsonObject = JSONObject.parseObject(new String(getReceiveDecrypted()));

        PrdDevices devices = new PrdDevices();
        devices.setDeviceId(jsonObject.getString(EnumConfigKey.deviceId.name()));
        devices.setPcbPlatformId(jsonObject.getByte(EnumConfigKey.pcbPlatformId.name()) + "");
        devices.setPcbPlatformModelHigh(jsonObject.getByte(EnumConfigKey.pcbPlatformModelHigh.name()) + "");
        devices.setPcbPlatformModelLow(jsonObject.getByte(EnumConfigKey.pcbPlatformModelLow.name()) + "");
        devices.setPcbPlatformModelVersion(jsonObject.getByte(EnumConfigKey.pcbPlatformModelVersion.name()) + "");
        return devices;
    }

    @Override
    public byte[] prepareSend() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(EnumConfigKey.accessKey.name(), getAccessKey());
        jsonObject.put(EnumConfigKey.accessIv.name(), getAccessIv());

        String controlIp = SmartLinkConstants.CONTROL_IP;
        EnumControlProtocol protocol;
        // When no protocol is set, one is inferred from the URL, with port 8001 meaning plain TCP,
        // and stored globally so later calls skip this step.
        if (InfoCloudConstants.CONTROL_PROTOCOL == null) {
            //做兼容处理,
            if (InfoCloudConstants.CONROL_URL.contains("8001")) {//8001端口按TCP处理
                protocol = EnumControlProtocol.TCP;
            } else {
                protocol = EnumControlProtocol.TCP_TLS;
            }
            InfoCloudConstants.CONTROL_PROTOCOL = protocol;
            Logger.e("控制云端的通讯协议要指定");
        } else {
            protocol = InfoCloudConstants.CONTROL_PROTOCOL;
        }
        // A URL containing this host is rewritten to its TLS address on port 8002, overriding the
        // protocol chosen above, and its IP is resolved from the domain name.
        if (InfoCloudConstants.CONROL_URL.contains("control.cloud-one.example")) {
            protocol = EnumControlProtocol.TCP_TLS;
            InfoCloudConstants.CONTROL_PROTOCOL = protocol;
            InfoCloudConstants.CONROL_URL = "control-ssl.cloud-one.example:8002";
            controlIp = NetworkUtils.getDomainAddress(WifiUtil.getDomainName(InfoCloudConstants.CONROL_URL));
        }
        jsonObject.put("controlServer", InfoCloudConstants.CONROL_URL);
        jsonObject.put("controlProtocol", protocol);
        jsonObject.put("infoServer", InfoCloudConstants.INFO_URL);
        jsonObject.put("controlIp", controlIp);
        jsonObject.put("infoIp", SmartLinkConstants.INFO_IP);

        jsonObject.put(EnumConfigKey.ssid.name(), getHomeWifiSsid());
        jsonObject.put(EnumConfigKey.password.name(), getHomeWifiPwd());
        jsonObject.put("upcmd", EnumFrameVersion.device_v3.getValue());
        jsonObject.put(EnumConfigKey.code.toString(), getCode());

        // The full object, secrets included, is what gets encrypted; the filter below affects only
        // the log line.
        String dataStr = jsonObject.toJSONString();
        // 日志中不写家庭WIFI密码和accessKey、accessIv
        SimplePropertyPreFilter secrets = new SimplePropertyPreFilter();
        secrets.getExcludes().addAll(Arrays.asList(EnumConfigKey.password.name(), EnumConfigKey.accessKey.name(), EnumConfigKey.accessIv.name()));
        Logger.i("准备发给模块的数据=" + JSONObject.toJSONString(jsonObject, secrets));
        byte[] noEncrypt = dataStr.getBytes();
        return AesUtils.aes_encrypt(noEncrypt, getKey(), getIv());
    }
}
