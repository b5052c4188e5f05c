/*
 * Decodes a V2 binary packet: type byte, length-prefixed uid, length-prefixed target, one ignored
 * byte, length-prefixed trace id, then content up to the end. A running offset walks these fields
 * in order. Every read goes through bounds-checked helpers, so a truncated packet raises
 * IllegalArgumentException.
 */
package com.cn.sylaren.iot.control.smartsocket.decoder.impl;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;
import com.cn.sylaren.iot.control.smartsocket.decoder.IWhrSocketDecoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketHeader;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socket协议解析
 * 协议格式：
 * 1byte 版本+方向+包类型
 *
 */
public class WhrSocketDecoderV2 implements IWhrSocketDecoder{

	private final static Logger log = LoggerFactory.getLogger(WhrSocketDecoderV2.class);

	@Override
	public WhrSocketMessage decoder(EnumDeviceName deviceName, byte[] data) {

		WhrSocketHeader header = new WhrSocketHeader();

		header.setType(readByte(data, 0));

		header.setUidLen(readByte(data, 1));

		// The uid length is a signed byte, so a value such as 0x90 reads as -112 and readBytes
		// rejects it. A length of 0 yields an empty uid.
		byte[] uidBytes = readBytes(data, 2, header.getUidLen());
		int offset = 2 + header.getUidLen();
		String uid = new String(uidBytes);
		header.setUid(uid);

		header.setDeviceLen(readByte(data, offset++));
		String target = "";
		// A target whose length equals DEVICE_ID_LEN is treated as a device id; any other length
		// is stored as a MAC address. A zero length leaves both unset.
		if(header.getDeviceLen() > 0) {
			byte[] temp = readBytes(data, offset, header.getDeviceLen());
			offset += header.getDeviceLen();
			target = new String(temp);
			if(log.isDebugEnabled()) {
				log.debug("decoder socket version 2.0, uid={}, target={}" , uid, target);
			}
			if(target.length() == SocketConstantsUtils.DEVICE_ID_LEN) {
				header.setDeviceId(target);
			}else {
				header.setMacAddress(target);
			}
		}

		// 跳过1个byte
		offset++;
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
		
		// Content is whatever remains after the trace id and may be empty.
		byte[] content = readBytes(data, offset, data.length - offset);
		
		return new WhrSocketMessage(header, content);
	}

	private static byte readByte(byte[] data, int offset) {
		if (offset < 0 || offset >= data.length) {
			throw new IllegalArgumentException("malformed packet: offset " + offset + ", length " + data.length);
		}
		return data[offset];
	}

	/**
	 * Writing the test as offset > data.length - length keeps offset + length from overflowing
	 * int.
	 */
	private static byte[] readBytes(byte[] data, int offset, int length) {
		if (offset < 0 || length < 0 || offset > data.length - length) {
			throw new IllegalArgumentException("malformed packet: offset " + offset + ", field length " + length + ", length " + data.length);
		}
		return ByteArrayUtils.subBytes(data, offset, length);
	}
}
