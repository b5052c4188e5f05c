/*
 * Builds an outgoing WhrSocketMessage. The header gets whichever user, device-code and mac
 * identities are non-empty, plus the data version, frame type and a millisecond trace id. The body
 * is then AES-encrypted, either with a key derived from the access token for user-addressed
 * messages or with the given key and iv. With no usable key for other versions, the body is stored
 * as plain bytes.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketHeader;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建WhrSocket的工厂类
 */
public class WhrSocketGenerator {

    private static final Logger log = LoggerFactory.getLogger(WhrSocketGenerator.class);

    public static WhrSocketMessage getWhrSocketMessageRaw(EnumFrameType frameType, EnumDataVersion dataVersion, byte[] bodyContent,
            String key, String iv, String userIdentity, String deviceCodeIdentity, String deviceMacIdentity, String accessToken) {
        WhrSocketHeader header = new WhrSocketHeader();
        if (StringUtils.isNotEmpty(userIdentity)) {
            header.setUid(userIdentity);
            // Each length is a UTF-8 byte count cast to one byte, so an identity over 255 bytes
            // keeps only the low eight bits of its length.
            header.setUidLen((byte) userIdentity.getBytes(StandardCharsets.UTF_8).length);
        }
        if (StringUtils.isNotEmpty(deviceCodeIdentity)) {
            header.setDeviceId(deviceCodeIdentity);
            header.setDeviceLen((byte) deviceCodeIdentity.getBytes(StandardCharsets.UTF_8).length);
        }
        if (StringUtils.isNotEmpty(deviceMacIdentity)) {
            header.setMacAddress(deviceMacIdentity);
            header.setMacAddressLen((byte) deviceMacIdentity.getBytes(StandardCharsets.UTF_8).length);
        }
        header.setType(dataVersion.getValue());
        header.setFrameType(frameType);
        header.setTraceId(System.currentTimeMillis());
        // The trace id is a long, which takes eight bytes.
        header.setTraceIdLen((byte) 8);
        // bodyLen is taken before encryption, so it records the plaintext length even when the
        // stored content is ciphertext.
        header.setBodyLen((byte) bodyContent.length);

        WhrSocketMessage message = new WhrSocketMessage();
        message.setHeader(header);
        // User-addressed messages always use the key and iv derived from the token, and the key
        // and iv arguments are ignored. A null or too-short token gives empty key strings, and
        // what AES does with them depends on AesUtils.
        if (dataVersion.equals(EnumDataVersion.INFO_TO_APP_BY_USERID)) {
            String[] accessKeys = WhrEncryptUtils.getAccessKeyIvFromAuthorization(accessToken);
            bodyContent = AesUtils.aes_encrypt(bodyContent, accessKeys[0], accessKeys[1]);
        } else {
            // Other versions are encrypted only when both key and iv are non-empty; otherwise the
            // content stays plaintext.
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(iv)) {
                bodyContent = AesUtils.aes_encrypt(bodyContent, key, iv);
            }
        }
        message.setContent(bodyContent);
        return message;
    }
}
