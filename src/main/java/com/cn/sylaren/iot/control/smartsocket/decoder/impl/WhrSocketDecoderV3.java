/*
 * Decodes a V3 binary packet laid out as a type byte, then length-prefixed uid, device id, MAC
 * address and trace id, then a frame-type byte, a body-length byte and the content. A running
 * offset walks the fields in that order. Every read goes through the bounds-checked helpers, so a
 * truncated or inconsistent packet raises IllegalArgumentException. Unlike V2, the device id and
 * the MAC address each have their own field, and no byte is skipped. Text fields are built with
 * the platform default charset.
 */
package com.cn.sylaren.iot.control.smartsocket.decoder.impl;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.decoder.IWhrSocketDecoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketHeader;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socket协议解析
 * 协议格式：
 *
 * 	    1byte 版本
 * 		+uid长度(1Byte)
 * 		+uid
 * 		+deviceId长度(1Byte)
 * 		+deviceId
 * 		+mac长度+mac
 * 		+traceId长度(1Byte)
 * 		+traceId
 * 	    +body类型(1byte)
 *		+body长度（1byte）
 * 		+body
 *
 */
public class WhrSocketDecoderV3 implements IWhrSocketDecoder{

	private final static Logger log = LoggerFactory.getLogger(WhrSocketDecoderV3.class);

	@Override
	public WhrSocketMessage decoder(EnumDeviceName deviceName, byte[] data) {

		WhrSocketHeader header = new WhrSocketHeader();

		header.setType(readByte(data, 0));

		header.setUidLen(readByte(data, 1));

		// The signed length byte means a value above 0x7F reads as negative and is rejected by
		// readBytes. A length of 0 gives an empty uid.
		byte[] uidBytes = readBytes(data, 2, header.getUidLen());
		int offset = 2 + header.getUidLen();
		String uid = new String(uidBytes);
		header.setUid(uid);

		// The post-increment leaves offset on the first device id byte. The same read-then-advance
		// pattern repeats for each length-prefixed field below.
		header.setDeviceLen(readByte(data, offset++));

		if(header.getDeviceLen() > 0) {
			byte[] temp = readBytes(data, offset, header.getDeviceLen());
			offset += header.getDeviceLen();
			String target = new String(temp);
			if(log.isDebugEnabled()) {
				log.debug("decoder socket version 3.0, uid={}, target={}" , uid, target);
			}
			header.setDeviceId(target);
		}

		header.setMacAddressLen(readByte(data, offset++));
		if(header.getMacAddressLen() > 0) {
			byte[] temp = readBytes(data, offset, header.getMacAddressLen());
			offset += header.getMacAddressLen();
			header.setMacAddress(new String(temp));
		}

		header.setTraceIdLen(readByte(data, offset++));
		if(header.getTraceIdLen() > 0) {
			byte[] temp = readBytes(data, offset, header.getTraceIdLen());
			offset += header.getTraceIdLen();
			// 补齐8个byte的long
			while(temp.length < 8) {
				temp = ByteArrayUtils.concat(new byte[] {0}, temp);
			}
			header.setTraceId(ByteArrayUtils.bytesToLong(temp));
		}

		// The frame-type byte comes before the body-length byte and each advances offset by one.
		header.setFrameType(EnumFrameType.getValue(readByte(data, offset++)));
		header.setBodyLen(readByte(data, offset++));
		// Content is every byte after the body-length byte; the stored body length does not bound
		// it.
		byte[] content = readBytes(data, offset, data.length - offset);
		// A six-byte content starting with the WIFI_VERSION value replaces whatever frame type the
		// packet declared with OTA_MODULE.
		if (content.length==6&&content[0]==EnumDataVersion.WIFI_VERSION.getValue()){
			header.setFrameType(EnumFrameType.OTA_MODULE);
		}
		
		return new WhrSocketMessage(header, content);
	}

	private static byte readByte(byte[] data, int offset) {
		if (offset < 0 || offset >= data.length) {
			throw new IllegalArgumentException("malformed packet: offset " + offset + ", length " + data.length);
		}
		return data[offset];
	}

	/**
	 * Comparing offset against data.length - length avoids int overflow in offset + length.
	 */
	private static byte[] readBytes(byte[] data, int offset, int length) {
		if (offset < 0 || length < 0 || offset > data.length - length) {
			throw new IllegalArgumentException("malformed packet: offset " + offset + ", field length " + length + ", length " + data.length);
		}
		return ByteArrayUtils.subBytes(data, offset, length);
	}
}
