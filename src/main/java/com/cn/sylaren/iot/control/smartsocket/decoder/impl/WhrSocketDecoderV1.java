/*
 * Decodes a V1 text-style packet. The first byte sets the header type, and the serial number is
 * taken from the whole packet read as UTF-8 text and split on semicolons. That serial becomes the
 * header's MAC address and the uid is left null. The trace id is the current time in milliseconds,
 * not a value from the packet.
 */
package com.cn.sylaren.iot.control.smartsocket.decoder.impl;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.decoder.IWhrSocketDecoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketHeader;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解码
 * 协议格式：
 * 1byte 版本+方向+包类型
 *
 */
public class WhrSocketDecoderV1 implements IWhrSocketDecoder{

    private final static Logger log = LoggerFactory.getLogger(WhrSocketDecoderV1.class);

    @Override
    public WhrSocketMessage decoder(EnumDeviceName deviceName, byte[] data) {

        WhrSocketHeader header = new WhrSocketHeader();

        header.setType(data[0]);

        EnumDeviceName fromClient = header.getDirection();
        header.setTraceId(System.currentTimeMillis());
        header.setTraceIdLen((byte) 8);
        String sourceData = new String(data,StandardCharsets.UTF_8);
        String sn = "";
        // The type byte is part of the text being split. For example, "x;AB12;cmd" gives three
        // parts and sn "ab12". Fewer than three parts leave sn empty, so the MAC length becomes 0.
        String[] temp = sourceData.split(";");
        // Both branches set the same fields; this one lowercases with the default locale and the
        // other with Locale.ROOT.
        if (fromClient.equals(EnumDeviceName.MOBILE)){
            if (temp.length>=3){
                sn = temp[1].toLowerCase();
            }
            header.setMacAddress(sn);
            header.setMacAddressLen((byte) sn.getBytes().length);
            header.setUid(null);
            header.setUidLen((byte) 0);

        }else {
            if (temp.length>=3){
                sn = temp[1].toLowerCase(Locale.ROOT);
            }
            header.setMacAddress(sn);
            header.setMacAddressLen((byte) sn.getBytes().length);
            header.setUid(null);
            header.setUidLen((byte) 0);
        }

        // Takes data.length - 1 bytes from index 1, so every byte after the type byte goes to
        // getCommandFromByteArr. An empty array has already failed at data[0].
        byte[] content = WhrEncryptUtils.getCommandFromByteArr(ByteArrayUtils.subBytes(data, 1, data.length-1));

        return new WhrSocketMessage(header,content);
    }
}
