/*
 * Builds a version-3 outbound frame with the same field order as version 2 plus an encryption bit
 * in the flag byte and two extra header bytes, frame type and body length. The flag comes from the
 * data version, then its top bit is cleared when the header reports encryption and set otherwise.
 * After uid, device id, MAC and timestamp come the frame-type and body-length bytes, then the
 * content, AES-encrypted only when identity, key and IV are all present and the header's encrypt
 * flag is on. The assembled frame is wrapped by WhrEncryptUtils.wrapperEncrypt and optionally
 * length-prefixed.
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

public class WhrSocketEncoderV3 implements IWhrSocketEncoder {

    @Override
    public byte[] encode(EnumDeviceName enumDeviceName, WhrSocketMessage message, String aesKey, String aesIv,
                         boolean lengthPrefixed, EnumDataVersion dataVersionEnum) {
        // A MOBILEV3 input yields DEVICEV3; any other value, null included, yields MOBILEV3.
        byte flag = (dataVersionEnum == EnumDataVersion.MOBILEV3 ? EnumDataVersion.DEVICEV3.getValue() : EnumDataVersion.MOBILEV3.getValue());
        // 0表示加密，1表示不加密,只改header数据，不改body数据
        flag = (byte)(message.getHeader().isEncrypt() ? flag & 0x7F: flag | 0x80);
        byte[] med = {flag};
        byte[] array1 = LocalArrayUtils.appendLenArray(message.getHeader().getUid(), med);
        byte[] array2 = LocalArrayUtils.appendLenArray(message.getHeader().getDeviceId(), array1);
        byte[] array3 = LocalArrayUtils.appendLenArray(message.getHeader().getMacAddress(), array2);
        byte[] array4 = LocalArrayUtils.appendLenArray(ByteArrayUtils.longToBytes(System.currentTimeMillis()), array3);
        // getFrameType falls back to COMMON_STATE when none is set, so this byte is always
        // written.
        byte[] headerByte = ByteArrayUtils.concat(array4, new byte[]{message.getHeader().getFrameType().getValue()});
        // A non-zero bodyLen wins; otherwise the plain content length is cast to a byte, so 20
        // content bytes give 20 and empty content gives 0. This is the length before AES even when
        // encrypted content follows, and content must be non-null.
        headerByte = ByteArrayUtils.concat(headerByte, new byte[]{message.getHeader().getBodyLen() != 0 ? message.getHeader().getBodyLen() :
                (message.getContent().length>0 ? (byte)message.getContent().length:0)});

        // 无身份标识时内容不做AES加密
        if (!StringUtils.isEmpty(message.getHeader().getIdentity()) && aesKey != null && aesIv != null && message.getHeader().isEncrypt()) {
        	byte[] aes = AesUtils.aes_encrypt(message.getContent(), aesKey, aesIv);

            byte[] bytes = ByteArrayUtils.concat(headerByte, aes);
            byte[] newbytes = WhrEncryptUtils.wrapperEncrypt(bytes);
            // 添加数据帧的长度
            if (lengthPrefixed) {
                byte[] lenArray = ByteArrayUtils.intToByteArray(newbytes.length);
                return ByteArrayUtils.concat(lenArray, newbytes);
            }
            return newbytes;
        }

        byte[] frame = ByteArrayUtils.concat(headerByte, message.getContent());
        
        frame = WhrEncryptUtils.wrapperEncrypt(frame);
        // 添加数据帧的长度
        if (lengthPrefixed) {
            byte[] lenArray = ByteArrayUtils.intToByteArray(frame.length);
            return ByteArrayUtils.concat(lenArray, frame);
        }
        return frame;
    }

}
