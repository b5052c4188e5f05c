/*
 * Picks a protocol decoder from the first byte of a raw socket packet and returns the decoded
 * message. The high bit of that byte is masked off before comparing. Mobile or device V2 values
 * select the V2 decoder and V3 values the V3 decoder; every other value falls back to V1. The
 * chosen decoder receives the whole array, version byte included, and the result is logged only
 * when debug is on.
 */
package com.cn.sylaren.iot.control.smartsocket.decoder;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.decoder.impl.WhrSocketDecoderV1;
import com.cn.sylaren.iot.control.smartsocket.decoder.impl.WhrSocketDecoderV2;
import com.cn.sylaren.iot.control.smartsocket.decoder.impl.WhrSocketDecoderV3;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解码器
 *
 * 	socket协议编码：
 * 	协议版本(1Byte，最高位为标识)+消息体标识(1Byte，默认noc ack)+消息长度(2Byte)+传输层消息(如果存在)+应用层业务消息内容
 * 	传输层消息：id长度(1Byte)+id+目的地址长度(1Byte,查询时的目的地址长度)+目的地址(查询时的目的地址)
 *
 *
 */
public class DecoderFactory{

	private final static Logger log = LoggerFactory.getLogger(DecoderFactory.class);
	
	public static WhrSocketMessage decode(EnumDeviceName deviceName,byte[] sourceData) {
		// Masking with 0x7F clears the top bit, so 0x83 and 0x03 compare as the same version. An
		// empty array fails here with ArrayIndexOutOfBoundsException.
		byte version = (byte) (sourceData[0] & (byte)0x7F);
		IWhrSocketDecoder decoder ;

		if (version==EnumDataVersion.MOBILEV2.getValue()||version==EnumDataVersion.DEVICEV2.getValue()){
			decoder=new WhrSocketDecoderV2();
		}else if (version==EnumDataVersion.MOBILEV3.getValue()||version==EnumDataVersion.DEVICEV3.getValue()){
			decoder=new WhrSocketDecoderV3();
		}else {
			decoder=new WhrSocketDecoderV1();
		}

		WhrSocketMessage message = decoder.decoder(deviceName, sourceData);
		// The guard avoids JSON-serializing the message and hex-encoding its content when debug
		// output is off.
		if(log.isDebugEnabled()) {
			log.debug("message={}",JSONObject.toJSONString(message));
			log.debug("mainData={}",HexUtils.bytesToHexString(message.getContent()));

		}
		return message;
	}
}
