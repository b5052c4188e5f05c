/*
 * Builds outgoing socket messages as fastjson JSONObjects, each pairing a WhrSocketHeader stamped
 * with the current time as trace id with an AES-encrypted payload. The unbind builder encrypts
 * mac;Q, the ending that analysisAfterDecryptedState reports as an unbind. It does this once for a
 * user-side message of type 0x34 and once for a device-side message of type 0x30 that also names
 * the mac.
 */
package com.cn.ralrivia.whrsocket;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.SystemUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrSocketMessageFactory {

    private static final Logger log = LoggerFactory.getLogger(WhrSocketMessageFactory.class);

    /**
     * 生成两个解绑信息
     *
     * @param mac
     * @param userId
     * @param authorization
     * @return
     */
    @Deprecated
    public static Object generateUnbindMessages(String mac, String userId, String authorization) {
        // Key and iv come from the authorization value, and an empty key ends the call with null
        // before any header is built.
        String key_iv[] = WhrEncryptUtils.getAccessKeyIvFromAuthorization(authorization);

        String key = key_iv[0];
        String iv = key_iv[1];

        byte[] rawState = null;
        WhrSocketHeader header1 = null;
        WhrSocketMessage message1 = null;
        WhrSocketHeader header2 = null;
        WhrSocketMessage message2 = null;
        long traceId = 0l;
        rawState = mac.getBytes();
        rawState = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(rawState, new byte[]{';'});
        rawState = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(rawState, new byte[]{'Q'});
        if ("".equals(key_iv[0])) {
            if (log.isErrorEnabled()) {
                log.error("准备发送解绑信息时，发现key/iv值为空字符串。mac=" + mac);
            }
            return null;
        }
        traceId = System.currentTimeMillis();
        //发送用户断开手机连接的信息
        header1 = new WhrSocketHeader((byte) 0x34, (byte) userId.length(), userId, (byte) 0, "", (byte) 0, "", (byte) 0x8, traceId);
        byte[] fianllyEncrypedRawState = AesUtils.aes_encrypt(rawState, key_iv[0], key_iv[1]);
        message1 = new WhrSocketMessage(header1, fianllyEncrypedRawState);
        JSONObject messageJson0 = (JSONObject) JSONObject.toJSON(message1);

        if (log.isInfoEnabled()) {
            log.info("TRACEID0:" + traceId + " 解绑：USEID=" + userId + " ; MAC=" + ";加密前=" + WhrEncryptUtils.bytesToHexString(rawState) + " 结果=" + WhrEncryptUtils.bytesToHexString(fianllyEncrypedRawState));
        }
        // Pauses through SystemUtils.sleep(1) before the second payload and trace id are built.
        SystemUtils.sleep(1);

        rawState = mac.getBytes();
        rawState = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(rawState, new byte[]{';'});
        rawState = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(rawState, new byte[]{'Q'});

        if ("".equals(key_iv[0])) {
            if (log.isWarnEnabled()) {
                log.warn("准备发送解绑信息时，发现key/iv值为空字符串。mac=" + mac);
            }
            return null;
        }
        traceId = System.currentTimeMillis();
        //发送设备断开与手机的连接的信息
        header2 = new WhrSocketHeader((byte) 0x30, (byte) userId.length(), userId, (byte) mac.length(), mac, (byte) 0, "", (byte) 0x8, traceId);

        // Never true after the key_iv[0] check above unless the key is null, and a null key would
        // already have failed in the first aes_encrypt above.
        if (key == null || "".equals(key)) {
            return new Object[]{messageJson0};
        }

        byte[] fianllyEncrypedRawState2 = AesUtils.aes_encrypt(rawState, key, iv);
        message2 = new WhrSocketMessage(header2, fianllyEncrypedRawState2);

        JSONObject messageJson1 = (JSONObject) JSONObject.toJSON(message2);

        if (log.isInfoEnabled()) {
            log.info("TRACEID1:" + traceId + " 解绑：USEID=" + userId + " ; MAC=" + mac + ";加密前=" + WhrEncryptUtils.bytesToHexString(rawState) + " ; 结果=" + WhrEncryptUtils.bytesToHexString(fianllyEncrypedRawState2));
        }
        return new Object[]{messageJson0, messageJson1};

    }

    /**
     * Encrypts rawState with key and iv and pairs it with a header whose lengths are the character
     * counts of uid and deviceCode cast to byte, with an empty command type of length 0. A null
     * uid or deviceCode throws.
     */
    public static JSONObject generateWhrSocketMessage(byte type, String uid, byte[] rawState, String key, String iv, String deviceCode) {
        WhrSocketHeader header1 = null;
        WhrSocketMessage message1 = null;
        long traceId = System.currentTimeMillis();
        header1 = new WhrSocketHeader(type, (byte) uid.length(), uid, (byte) deviceCode.length(), deviceCode, (byte) 0, "", (byte) 0x8, traceId);
        byte[] fianllyEncrypedRawState = AesUtils.aes_encrypt(rawState, key, iv);
        message1 = new WhrSocketMessage(header1, fianllyEncrypedRawState);
        return (JSONObject) JSONObject.toJSON(message1);
    }
}
