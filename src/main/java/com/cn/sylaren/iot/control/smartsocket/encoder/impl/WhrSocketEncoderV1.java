/*
 * Builds a version-1 outbound frame: a one-byte version flag, ';', the header's MAC address bytes,
 * ';', then the message content, AES-encrypted when both key and IV are given. The whole frame
 * then goes through WhrEncryptUtils.wrapperEncrypt and, if requested, gets a length prefix from
 * ByteArrayUtils.intToByteArray. An empty MAC, or any exception thrown while encrypting or
 * wrapping, yields null instead of a frame.
 */
package com.cn.sylaren.iot.control.smartsocket.encoder.impl;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.encoder.IWhrSocketEncoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrSocketEncoderV1 implements IWhrSocketEncoder {
    private static final Logger log = LoggerFactory.getLogger(WhrSocketEncoderV1.class);

    @Override
    public byte[] encode(EnumDeviceName enumDeviceName, WhrSocketMessage message, String aesKey, String aesIv,
                         boolean lengthPrefixed, EnumDataVersion dataVersionEnum) {
        // The MAC is the only header field written in this format, so without it null is returned;
        // the header itself must be non-null or this line throws.
        if (StringUtils.isEmpty(message.getHeader().getMacAddress())) {
            if (log.isErrorEnabled()) {
                log.error("encoder v1协议，mac不能为空");
            }
            return null;
        }
        // For any version other than MOBILEV1 or MOBILEV2, null included, the flag is MOBILEV1's
        // value; for those two it is DEVICEV1's.
        byte[] flagAndSplitChar = new byte[] {
            (dataVersionEnum != EnumDataVersion.MOBILEV1 && dataVersionEnum != EnumDataVersion.MOBILEV2) ? EnumDataVersion.MOBILEV1.getValue() : EnumDataVersion.DEVICEV1.getValue(),
            ';' };
        byte[] flagAndMac =
            ByteArrayUtils.concat(flagAndSplitChar, message.getHeader().getMacAddress().getBytes());
        byte[] macAndSplitChar = ByteArrayUtils.concat(flagAndMac, new byte[] { ';' });
        try {
            byte[] aes;
            // If either key or IV is null the content goes out as plain bytes.
            if (aesKey != null && aesIv != null) {
                aes = AesUtils.aes_encrypt(message.getContent(), aesKey, aesIv);
            } else {
                aes = message.getContent();
            }
            byte[] bytes = ByteArrayUtils.concat(macAndSplitChar, aes);

        	// Wrapping covers the whole frame, flag and MAC included, and runs before the length
        	// is taken, so the prefix counts the wrapped size.
        	bytes = WhrEncryptUtils.wrapperEncrypt(bytes);
        	
            // 添加数据帧的长度
            if (lengthPrefixed) {
                byte[] lenArray = ByteArrayUtils.intToByteArray(bytes.length);
                return ByteArrayUtils.concat(lenArray, bytes);
            }
            return bytes;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
            return null;
        }
    }

}
