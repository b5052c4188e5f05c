/*
 * Turns the reassembled module payload into a data handler by trimming trailing zero padding,
 * decrypting the rest with the padded key and choosing the protocol version from the plaintext
 * length; http builds a handler without module data for server calls.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import com.cn.sylaren.iot.android.smartlink.constants.EnumSmartLinkVer;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.orhanobut.logger.Logger;

/**
 * 按解密后的模组数据版本生成数据处理对象
 */
public class DataHandlerFactory {

    public static BaseDataHandler decoder(byte[] origin, String aesKey, String homeWifiSsid,
                                          String homeWifiPwd, String accessKey, String accessIv, String code) {
        if (origin == null) {
            return null;
        }
        // Three zero bytes are appended so the four-byte check can reach the last original bytes
        // without running past the array.
        byte[] bs = new byte[]{0, 0, 0};
        // 原数据加3字节0后缀，方便截取全0结尾
        byte[] newOrigin = ByteArrayUtils.concat(origin, bs);
        // 密文长度是16字节的整数倍，在16字节边界上连续4个字节都是0x00才判断是尾
        int len = 0;
        // Finds the first 16-byte boundary followed by four zero bytes; for example, 32 cipher
        // bytes followed by 8 zeros give len 32, and with no such boundary the loop stops at the
        // original length, so everything is kept.
        while ((len + 3) < newOrigin.length) {
            // 当前字节及后3个字节都是0x00
            if (len % 16 == 0 && newOrigin[len] == 0x00 && newOrigin[len + 1] == 0x00 && newOrigin[len + 2] == 0x00
                    && newOrigin[len + 3] == 0x00) {
                break;
            }
            len += 1;
        }
        byte[] encryptData = ByteArrayUtils.subBytes(newOrigin, 0, len);
        // 密码部分解密
        byte[] deCryptData = AesUtils.aes_decrypt(encryptData, aesKey, aesKey);
        if (deCryptData == null) {
            Logger.e("解密从模块发过来的数据失败:" + HexUtils.bytesToHexString(origin));
            return null;
        }
        // A 10-byte plaintext selects the byte-layout handler; any other length selects the JSON
        // one.
        switch (deCryptData.length) {
            case 10:
                // 解密后10字节，是旧版本
                return new DataV12Impl(aesKey, homeWifiSsid, homeWifiPwd, deCryptData, accessKey, accessIv, code);
            default:
                return new DataV13Impl(aesKey, homeWifiSsid, homeWifiPwd, deCryptData, accessKey, accessIv, code);
        }
    }

    /**
     * 生成不带模块数据的对象，用于与服务端交互
     *
     * @param ver EnumSmartLinkVer
     */
    public static BaseDataHandler http(String ver) {
        return ver.equals(EnumSmartLinkVer.VER1_2.getValue()) ? new DataV12Impl(ver) : new DataV13Impl(ver);
    }
}
