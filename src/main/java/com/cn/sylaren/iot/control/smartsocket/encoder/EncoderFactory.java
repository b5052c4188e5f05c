/*
 * Chooses a socket encoder from the target side and a protocol version, then returns the encoded
 * bytes. The AES key and IV and the length-prefix flag are passed through unchanged. The short
 * overload always uses the V3 encoder and derives a V3 version value from the target. The full
 * overload uses V3 for MOBILE and DEVICE targets and picks by version for any other target. A null
 * deviceName throws NullPointerException at the first equals call.
 */
package com.cn.sylaren.iot.control.smartsocket.encoder;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.encoder.impl.WhrSocketEncoderV1;
import com.cn.sylaren.iot.control.smartsocket.encoder.impl.WhrSocketEncoderV2;
import com.cn.sylaren.iot.control.smartsocket.encoder.impl.WhrSocketEncoderV3;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socket协议编码
 *
 *      socket协议编码：
 * 		协议版本(1Byte，最高位为标识)+消息体标识(1Byte，默认noc ack)+消息长度(2Byte)+传输层消息(如果存在)+应用层业务消息内容
 * 		传输层消息：id长度(1Byte)+id+目的地址长度(1Byte,查询时的目的地址长度)+目的地址(查询时的目的地址)
 *
 */
public class EncoderFactory{
	
	private final static Logger log = LoggerFactory.getLogger(EncoderFactory.class);
	
	/**
	 * 该方法采用默认v3版本编码
	 * @param deviceName
	 * @param message
	 * @return
	 */
	public static byte[] encode(EnumDeviceName deviceName, WhrSocketMessage message, String aesKey, String aesIv, boolean lengthPrefixed) {
        IWhrSocketEncoder encoder = new WhrSocketEncoderV3();
        // A DEVICE target is encoded with the mobile V3 value, and CONTROL or any other target
        // with the device V3 value. The CONTROL branch and the final branch pass identical
        // arguments.
        if (deviceName.equals(EnumDeviceName.DEVICE)){
            return encoder.encode(deviceName, message, aesKey, aesIv, lengthPrefixed,EnumDataVersion.MOBILEV3);
        }else if (deviceName.equals(EnumDeviceName.CONTROL)){
            return encoder.encode(deviceName, message, aesKey, aesIv, lengthPrefixed,EnumDataVersion.DEVICEV3);
        }else {
            return encoder.encode(deviceName, message, aesKey, aesIv, lengthPrefixed,EnumDataVersion.DEVICEV3);
        }

	}
	
	/**
	 * 按目标方和协议版本选择encoder
	 * @param deviceName
	 * @param message
	 * @return
	 */
	public static byte[] encode(EnumDeviceName deviceName, WhrSocketMessage message, 
								String aesKey, String aesIv, boolean lengthPrefixed, EnumDataVersion version) {
		IWhrSocketEncoder encoder ;
		// MOBILE and DEVICE targets get the V3 encoder whatever version is requested. The version
		// is still passed on, so (MOBILE, DEVICEV1) runs the V3 encoder with DEVICEV1.
		if (deviceName.equals(EnumDeviceName.MOBILE)||deviceName.equals(EnumDeviceName.DEVICE)){
			encoder =new WhrSocketEncoderV3();
		}else {
			// For other targets, V1 or V2 values in either direction select their encoders. V3
			// values, any other value and null fall through to V3, because enum == comparisons
			// with null are false.
			if (version==EnumDataVersion.DEVICEV1||version==EnumDataVersion.MOBILEV1){
				encoder =new WhrSocketEncoderV1();
			}else if (version==EnumDataVersion.DEVICEV2||version==EnumDataVersion.MOBILEV2){
				encoder= new WhrSocketEncoderV2();
			}else {
				encoder= new WhrSocketEncoderV3();
			}
		}
        return encoder.encode(deviceName, message, aesKey, aesIv, lengthPrefixed, version);
    }
}
