/*
 * Handles the byte-packed module protocol. readValues unpacks a decrypted 10-byte discovery reply
 * into module identifiers and a device record. prepareSend packs credentials, home Wi-Fi details
 * and server addresses into length-prefixed fields and encrypts them for the module. The
 * constructor that takes module data sets the upCmd that prepareSend appends last.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import com.cn.sylaren.iot.android.smartlink.constants.EnumFrameVersion;
import com.cn.sylaren.iot.android.smartlink.constants.EnumSmartLinkVer;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

/**
 * 1.2版本的APP与模组通讯数据，使用字节拼接格式
 */
class DataV12Impl extends BaseDataHandler {

    protected DataV12Impl(String ver) {
        super(ver);
    }

    protected DataV12Impl(String key, String homeWifiSsid,
                          String homeWifiPwd, byte[] data, String accessKey, String accessIv, String code) {
        super(key, homeWifiSsid, homeWifiPwd, data, accessKey, accessIv, code);
        setUpCmd(EnumFrameVersion.device_v1.getValue());
    }

    @Override
    public PrdDevices readValues() {
        // Plaintext layout: bytes 0-5 are the MAC, 6 the platform id, 7 and 8 the model high and
        // low, and 9 the version; at least 10 bytes are needed, which is the length the factory
        // checks before choosing this class.
        setMacAddress(getMacFromByte(getReceiveDecrypted()));// mac转字符串
        setPcbPlatformId(getReceiveDecrypted()[6]); // pcb模块ID
        setPcbPlatformModelHigh(getReceiveDecrypted()[7]); // pcb型号高位
        setPcbPlatformModelLow(getReceiveDecrypted()[8]); // pcb型号低位
        setPcbPlatformModelVersion(getReceiveDecrypted()[9]); // pcb版本号
        PrdDevices devices = new PrdDevices();
        devices.setVer(EnumSmartLinkVer.VER1_2.getValue());
        devices.setMacAddr(getMacAddress());
        devices.setPcbPlatformModelHigh("" + getPcbPlatformModelHigh());
        devices.setPcbPlatformModelLow("" + getPcbPlatformModelLow());
        devices.setPcbPlatformModelVersion("" + getPcbPlatformModelVersion());
        devices.setPcbPlatformId("" + getPcbPlatformId());
        // The record keeps the raw decrypted bytes as its data; analysisModuleData later replaces
        // them with the prepared reply.
        devices.setData(getReceiveDecrypted());
        return devices;
    }

    /**
     * APP与模块间发送前的数据格式转换，旧版本使用
     */
    @Override
    public byte[] prepareSend() {
        byte[] accessKeyBytes = getAccessKey().getBytes();
        byte[] accessIvBytes = getAccessIv().getBytes();
        byte[] homeWifiSsidBytes = getHomeWifiSsid().getBytes();
        byte[] homeWifiPwdBytes = getHomeWifiPwd().getBytes();
        byte[] mqttAddressBytes = InfoCloudConstants.CONROL_URL.getBytes();
        byte[] webAddressBytes = InfoCloudConstants.INFO_URL.getBytes();
        byte[] upCmdBytes = new byte[]{getUpCmd()};
        // The size is every field plus seven bytes, six one-byte lengths and the flag byte, with
        // upCmd's single byte already in the sum; for example, fields of 16, 16, 8, 12, 20 and 20
        // bytes give 92 + 1 + 7 = 100.
        byte[] noEncrypt = new byte[accessKeyBytes.length + accessIvBytes.length + homeWifiSsidBytes.length + homeWifiPwdBytes.length + mqttAddressBytes.length + webAddressBytes.length + upCmdBytes.length + 7];
        int index = 0;
        // Each length is stored in one byte, so a field longer than 255 bytes wraps; all strings
        // are encoded with the platform default charset.
        noEncrypt[index] = (byte) accessKeyBytes.length;  // accessKey 长度
        index += 1;
        System.arraycopy(accessKeyBytes, 0, noEncrypt, index, accessKeyBytes.length);  // accessKey
        index += accessKeyBytes.length;
        noEncrypt[index] = (byte) accessIvBytes.length;  // accessIv 长度
        index += 1;
        System.arraycopy(accessIvBytes, 0, noEncrypt, index, accessIvBytes.length);  // accessIv
        index += accessIvBytes.length;
        noEncrypt[index] = (byte) homeWifiSsidBytes.length;  // 家庭路由器ssid 长度
        index += 1;
        System.arraycopy(homeWifiSsidBytes, 0, noEncrypt, index, homeWifiSsidBytes.length);  // 家庭路由器ssid
        index += homeWifiSsidBytes.length;
        noEncrypt[index] = (byte) homeWifiPwdBytes.length;  // 家庭路由器password 长度
        index += 1;
        System.arraycopy(homeWifiPwdBytes, 0, noEncrypt, index, homeWifiPwdBytes.length);  // 家庭路由器password
        index += homeWifiPwdBytes.length;
        noEncrypt[index] = (byte) mqttAddressBytes.length;  // 控制地址 长度
        index += 1;
        System.arraycopy(mqttAddressBytes, 0, noEncrypt, index, mqttAddressBytes.length);  // 控制地址
        index += mqttAddressBytes.length;
        noEncrypt[index] = (byte) webAddressBytes.length;  // info地址 长度
        index += 1;
        System.arraycopy(webAddressBytes, 0, noEncrypt, index, webAddressBytes.length);  // info地址
        index += webAddressBytes.length;
        // The fixed flag byte 1 sits between the info address and upCmd, which ends the buffer.
        noEncrypt[index] = 1;// 标记位
        index += 1;
        System.arraycopy(upCmdBytes, 0, noEncrypt, index, upCmdBytes.length);  // upCmd
        // 加密
        return AesUtils.aes_encrypt(noEncrypt, getKey(), getIv());
    }

    /**
     * mac地址字节转字符串
     */
    String getMacFromByte(byte[] srcBytes) {
        String tmpStr;
        StringBuilder result = new StringBuilder();
        byte[] macBytes = ByteArrayUtils.subBytes(srcBytes, 0, 6);
        for (byte macByte : macBytes) {
            tmpStr = Integer.toHexString(0xFF & macByte);//此时返回的十六进制地址为小写字母
            if (tmpStr.length() == 2) {  // 两位直接添加
                result.append(tmpStr);
            } else {  // 单位补0
                result.append("0").append(tmpStr);
            }
        }
        return result.toString();
    }
}
