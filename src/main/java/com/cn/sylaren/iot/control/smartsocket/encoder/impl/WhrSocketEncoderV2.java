/*
 * Builds a version-2 outbound frame: a one-byte version flag followed by uid, device id, MAC
 * address and current timestamp fields, then the message content. Content is AES-encrypted only
 * when the header has a non-empty identity and both key and IV are present; otherwise it is
 * appended as is. Both branches pass the frame through WhrEncryptUtils.wrapperEncrypt and
 * optionally prefix it with its length. No exceptions are caught here, so they reach the caller.
 */
package com.cn.sylaren.iot.control.smartsocket.encoder.impl;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.encoder.IWhrSocketEncoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.utils.LocalArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;

public class WhrSocketEncoderV2 implements IWhrSocketEncoder {

    @Override
    public byte[] encode(EnumDeviceName enumDeviceName, WhrSocketMessage message, String aesKey, String aesIv,
                         boolean lengthPrefixed, EnumDataVersion dataVersionEnum) {

        // A MOBILEV2 input gets DEVICEV2 as flag; every other value, null included, gets MOBILEV2.
        byte[] med = {(dataVersionEnum == EnumDataVersion.MOBILEV2 ? EnumDataVersion.DEVICEV2.getValue() : EnumDataVersion.MOBILEV2.getValue())};
        // Each appendLenArray call extends the array built so far with the next field, so the
        // order on the wire is uid, deviceId, MAC, timestamp.
        byte[] array1 = LocalArrayUtils.appendLenArray(message.getHeader().getUid(), med);
        byte[] array2 = LocalArrayUtils.appendLenArray(message.getHeader().getDeviceId(), array1);
        byte[] array3 = LocalArrayUtils.appendLenArray(message.getHeader().getMacAddress(), array2);
        // The timestamp is taken at encode time, so two encodings of the same message differ in
        // these bytes.
        byte[] array4 = LocalArrayUtils.appendLenArray(ByteArrayUtils.longToBytes(System.currentTimeMillis()), array3);

        // 无身份标识时内容不做AES加密
        if (!StringUtils.isEmpty(message.getHeader().getIdentity()) && aesKey != null && aesIv != null) {
        	byte[] aes = AesUtils.aes_encrypt(message.getContent(), aesKey, aesIv);

            byte[] bytes = ByteArrayUtils.concat(array4, aes);
            byte[] newbytes = WhrEncryptUtils.wrapperEncrypt(bytes);
            // 添加数据帧的长度
            if (lengthPrefixed) {
                byte[] lenArray = ByteArrayUtils.intToByteArray(newbytes.length);
                return ByteArrayUtils.concat(lenArray, newbytes);
            }
            return newbytes;
        }

        byte[] frame = ByteArrayUtils.concat(array4, message.getContent());
        
        frame = WhrEncryptUtils.wrapperEncrypt(frame);
        // 添加数据帧的长度
        if (lengthPrefixed) {
            byte[] lenArray = ByteArrayUtils.intToByteArray(frame.length);
            return ByteArrayUtils.concat(lenArray, frame);
        }
        return frame;
    }

}
