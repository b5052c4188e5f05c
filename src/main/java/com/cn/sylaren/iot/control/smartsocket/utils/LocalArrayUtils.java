/*
 * Builds length-prefixed byte fields for packet assembly. Each append writes one length byte and
 * then the content after the existing data, and the insert helpers prepend instead. Every call
 * returns a new array from concat, so callers must keep the return value.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;

/**
 * 本地字节操作
 */
public class LocalArrayUtils {

    /**
     * 拼接字符串字节长度和字符串字节数
     * @return byte[]
     */
    public static byte[] appendLenArray(String str, byte[] arr) {
        if (StringUtils.isEmpty(str)) {
            // Null or empty text still writes a field, made of a single zero length byte.
            return LocalArrayUtils.appendLenArray(new byte[0], arr);
        } else {
            // getBytes() without an argument uses the platform default charset.
            return LocalArrayUtils.appendLenArray(str.getBytes(), arr);
        }
    }

    /**
     * 在data末尾追加一个长度字节，再追加bytes的内容
     */
    public static byte[] appendLenArray(byte[] bytes, byte[] data) {
        // 拼装该次包的设备编号信息
        data = ByteArrayUtils.concat(data, new byte[] { (byte) bytes.length });
        // The length is cast to one byte, so content over 255 bytes keeps only the low eight bits
        // of its length; for example, 300 is written as 44.
        data = ByteArrayUtils.concat(data, bytes);
        return data;
    }

    public static byte[] appendLenArray(byte bit, byte[] data) {
        // 拼装字节长度和字节内容
        data = ByteArrayUtils.concat(data, new byte[] { (byte) 1 });
        // A single byte is always written as a field of length 1.
        data = ByteArrayUtils.concat(data, new byte[] { bit });
        return data;
    }

    /**
     * 在起始位置插入数据
     */
    public static byte[] insertByte(byte value, byte[] data) {
        // 拼装该次包的设备编号信息
        byte[] tmpData = new byte[] { value };
        data = ByteArrayUtils.concat(tmpData, data);
        return data;
    }

    public static byte[] insertBytes(byte[] deviceId, byte[] data) {
        // 拼装该次包的设备编号信息
        data = ByteArrayUtils.concat(deviceId, data);
        return data;
    }

}
