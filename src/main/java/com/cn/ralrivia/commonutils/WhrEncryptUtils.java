/*
 * Builds and parses device frames laid out as a one-byte type, a semicolon, an identifier, a
 * second semicolon, then the command payload, and converts between bytes and hex, binary and
 * ASCII-hex strings. combinUidCommand and combinMacCommand assemble such frames, while
 * getDeviceCodeAndTypeFromByteArr and getCommandFromByteArr split them. secondDecrypt strips the
 * header, picks an AES key by the leading type byte, decrypts the payload and puts the header back
 * in front. Keys come either from the fixed key and iv in WhrPublicConstants or from an
 * authorization string split by getAccessKeyIvFromAuthorization.
 */
package com.cn.ralrivia.commonutils;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 直接提供的是 字节操作 的相关方法<br>
 *              <br>
 *              与设备有关的加解密都是按照设备的格式，一堆字节之间以分号";"分隔开
 */
public class WhrEncryptUtils {
    private static final Logger log = LoggerFactory.getLogger(WhrEncryptUtils.class);
    /**
     * Number of characters taken from each end of the dash-stripped authorization string to form
     * the access key and the iv.
     */
    private static final int UUID_LEN = 16;


    /**
     * Decodes the whole frame as UTF-8 text and splits it on ";", returning {identifier in lower
     * case, type}; for example "0;AB12;cmd" gives {"ab12","0"}. String.split drops trailing empty
     * fields, so "0;AB;" has only two fields and yields null.
     */
    public static String[] getDeviceCodeAndTypeFromByteArr(byte[] arr) {
        String hexStr = new String(arr, StandardCharsets.UTF_8);
        String[] splits = hexStr.split(";");
        if (splits.length >= 3) {
            return new String[]{splits[1].toLowerCase(), splits[0]};
        }
        return null;
    }

    /**
     * Returns the bytes after the second ';', an empty array when that ';' is the last byte, or
     * null when there are fewer than two; for example {'0',';','A',';','x','y'} gives {'x','y'}.
     */
    public static byte[] getCommandFromByteArr(byte[] arr) {
        byte[] result = null;
        // 用于计数第几个"分号"了
        int count = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == ';') {
                count++;
            }

            // 当数到第二个分号之后，即为 命令字
            if (count == 2) {
                result = new byte[arr.length - i - 1];
                System.arraycopy(arr, i + 1, result, 0, arr.length - i - 1);
                break;
            }
        }
        return result;
    }

    /**
     * Produces userType ; uid ; command with uid copied as raw bytes; for example ('9',
     * {0x01,0x02}, {0x41}) gives 39 3B 01 02 3B 41.
     */
    public static byte[] combinUidCommand(byte userType, byte[] uid,
                                          byte[] command) {
        byte[] userTypeBytes = new byte[]{userType, ';'};
        byte[] uuidBytes = ByteArrayUtils.concat(userTypeBytes, uid);
        byte[] bindIdSplitBytes = new byte[]{';'};
        byte[] result = ByteArrayUtils.concat(uuidBytes, bindIdSplitBytes);
        return ByteArrayUtils.concat(result, command);
    }


    public static byte[] combinMacCommand(byte userType, String mac,
                                          byte[] command) {
        byte[] userTypeBytes = new byte[]{userType, ';'};
        // The MAC text is turned into the hex of its character codes and parsed back, so "A1"
        // becomes "4131" and then the bytes {0x41,0x31}, the MAC's ASCII bytes.
        byte[] macBytes = hexStringToBytes(string2AscIIHex(mac));
        byte[] uuidBytes = ByteArrayUtils.concat(userTypeBytes, macBytes);
        uuidBytes = ByteArrayUtils.concat(uuidBytes, new byte[]{';'});
        return ByteArrayUtils.concat(uuidBytes, command);
    }

    /****************************************************
     * 通过字节数组转成二进制形式
     *
     * @param b 字节数组
     * @return
     ****************************************************/
    public static String bytesToBinaryString(byte[] b) {
        if (b == null) {
            return "";
        }
        // BigInteger(1, b) reads the array as a positive magnitude, so toString(2) has no sign;
        // {0x00,0x05} gives "101", and count = 16 - 3 = 13 zeros are prepended below.
        StringBuilder sb = new StringBuilder(
                new BigInteger(1, b).toString(2));
        int count = b.length * 8 - sb.length();
        if (count > 0) {
            for (int i = 0; i < count; ++i)
                // BigInteger会省略前导的0（包括值为0的首字节），因此在最前面用0补全到每个字节8位。
                sb.insert(0, "0");
        }
        return sb.toString();
    }

    /***************************************************
     * Byte[] 数据 转换成二进制字符串
     ****************************************************/
    public static String bytesToBinaryStringWithSpace(byte[] bs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bs.length; i++) {
            if (i > 0)
                sb.append(' ');
            // Integer.toBinaryString()自动省略前面的0，加上0x100后再去掉最高位
            String s = Integer.toBinaryString((bs[i] & 0xFF) + 0x100).substring(
                    1);
            if (s.length() > 8) {
                s = "11111111";
            }
            sb.append(padNumber(s, 8));
        }
        return sb.toString();
    }

    /**
     * Left-pads with '0' until the length reaches num; input already that long or longer is
     * returned unchanged, so ("101", 5) gives "00101".
     */
    public static String padNumber(String str, int num) {
        int len = str.length();
        while (len < num) {
            StringBuffer sb = new StringBuffer();
            sb.append('0').append(str);
            str = sb.toString();
            len = str.length();
        }
        return str;
    }

    /****************************************************
     * 通过字节数组转成HexString
     *
     * @param src 字节数组
     * @return
     ****************************************************/
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        // Returns null rather than an empty string for null or empty input; otherwise each byte
        // gives two lowercase hex digits, so {0x0A,(byte)0xFF} gives "0aff".
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte aSrc : src) {
            int v = aSrc & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Integer.toHexString sign-extends the byte and does not pad, so (byte)0xFF gives "ffffffff"
     * and 0x0A gives "a".
     */
    public static String byteToHex(byte bt) {
        return Integer.toHexString(bt);
    }

    /**
     * Null or empty input returns null; a trailing odd digit is ignored because len rounds down,
     * so "0aF" gives the single byte 0x0A.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || "".equals(hexString)) {
            return null;
        }
        // charToByte only recognises uppercase digits, so the input is uppercased before lookup.
        hexString = hexString.toUpperCase();
        // hexString的长度对2取整，作为bytes的长度
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        char[] hexChars = hexString.toCharArray();
        // 循环将16进制字符串 转换为 每个字节变量存放到byte[]
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The first digit of each pair is the high nibble, shifted left by 4 and OR-ed with
            // the second.
            bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

    /**
     * Reads each pair of hex digits as one character code, so "4131" gives "A1"; a trailing odd
     * digit is dropped.
     */
    public static String hexstr2Ascii(String hexStr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hexStr.length() / 2; i++) {
            sb.append((char) Integer.valueOf(hexStr.substring(i * 2, i * 2 + 2), 16).intValue());
        }
        return sb.toString();
    }

    /***
     * 字符串 转 ASCLL 码
     *
     * @param str
     * @return
     */
    @Deprecated
    public static String string2Ascii(String str) {
        // Appends each character's decimal code with no separator, so "A1" gives "6549".
        StringBuilder sb = new StringBuilder();
        int ch;
        int size = str.length();
        for (int i = 0; i < size; i++) {
            // 首先转换为int型
            ch = str.charAt(i);
            sb.append(ch);
        }
        return sb.toString();
    }


    /***
     * 字符串 转 ASCLL 码的十六进制形式
     *
     * @param str
     * @return
     */
    public static String string2AscIIHex(String str) {
        // Appends each character's code in hex without padding, so "A1" gives "4131".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            sb.append(Integer.toHexString(str.charAt(i)));
        }
        return sb.toString();
    }

    /***
     * string to hex <strong>已废弃，改用上面的string2AscIIHex代替</strong>
     *
     * @param str
     * @return
     */
    @Deprecated
    public static String convertStringToHex(String str) {
        // Gives the same output as string2AscIIHex for the same input.
        char[] chars = str.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char aChar : chars) {
            hex.append(Integer.toHexString(aChar));
        }
        return hex.toString();
    }

    /**
     * 用现在的密钥对发过来的str进行解密 此接口用于解密 c--->s 时
     *
     * @param str
     * @return
     */
    public static byte[] wrapperDecrypt(byte[] str) {
        // Reads the shared static key and iv on every call, so reassigning them in
        // WhrPublicConstants changes later results.
        return AesUtils.aes_decrypt(str, WhrPublicConstants.key,
                WhrPublicConstants.iv);
    }

    /**
     * 用现在的密钥对发过来的str进行加密 此接口用于 s---->c 时的加密
     *
     * @param str
     * @return
     */
    public static byte[] wrapperEncrypt(byte[] str) {
        return AesUtils.aes_encrypt(str, WhrPublicConstants.key,
                WhrPublicConstants.iv);
    }

    /**
     * 对数据进行第二次解密
     *
     * @param bytes
     * @param key
     * @param iv
     * @param authorization
     * @return
     */


    public static byte[] secondDecrypt(byte[] bytes, String key, String iv,
                                       String authorization) {
        if (log.isDebugEnabled()) {
            log.debug("firstDecrypt data:" + bytesToHexString(bytes));
        }
        byte[] dataMsg;
        byte[] realdata = null;
        // 查询";"的索引，第二个";"之后的一位即为加密数据的起始位置；只有一个";"时取其后一位
        int index = 0;
        // Sets index to the position after the second ';' and stops there; with one ';' index ends
        // just after it, and with none it stays 0 and the whole array is treated as data. For
        // "9;abc;XYZ" index becomes 6.
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == (byte) ';') {
                if (index > 0) {
                    index = i + 1;
                    break;
                }
                index = i + 1;
            }
        }
        realdata = ByteArrayUtils.subBytes(bytes, index, bytes.length - index);

        // 数据部分只有一个字节时（如心跳等）不做解密，直接返回
        if (realdata.length == 1) {
            return realdata;
        }

        //如果是旧数据，采用固定密钥进行解密
        if (bytes[0] == WhrPublicConstants.FROM_DEVICE_V1_PUBLISH || bytes[0] == WhrPublicConstants.FROM_APP_V1 ||
                bytes[0] == WhrPublicConstants.FROM_DEVICE_FOR_GOME || bytes[0] == WhrPublicConstants.FROM_DEVICE_FOR_WEIXIN) {
            // Here the key and iv are the caller's arguments, not the constants used by
            // wrapperDecrypt.
            dataMsg = AesUtils.aes_decrypt(realdata, key, iv);
        }
        //如果是新数据，采用动态密钥进行解密
        else if (bytes[0] == WhrPublicConstants.FROM_APP_V2_SUBSCRIBE || bytes[0] == WhrPublicConstants.FROM_INFO_TO_APP_BY_USERID_OBSOLETE) {
            if (StringUtils.isEmpty(authorization)) {
                if (log.isErrorEnabled()) {
                    log.error("authorization参数为空");
                }
                return null;
            }
            // The key is the first 16 and the iv the last 16 characters of the dash-stripped
            // authorization.
            String[] acs = getAccessKeyIvFromAuthorization(authorization);
            dataMsg = AesUtils.aes_decrypt(realdata, acs[0], acs[1]);
        } else {
            // Any other type byte leads to a null result, since the header is only added back to
            // non-null data.
            dataMsg = null;
        }

        // The header keeps both separators, so the caller receives the same framing with a
        // plaintext payload.
        byte[] headMsg = ByteArrayUtils.subBytes(bytes, 0, index);
        if (dataMsg != null) {
            dataMsg = ByteArrayUtils.concat(headMsg, dataMsg);
        }
        if (log.isDebugEnabled()) {
            log.debug("解密返回结果：" + bytesToHexString(dataMsg));
        }
        return dataMsg;
    }


    /**
     * 从授权字符串中获取ACCESSKEY和IV
     *
     * @param authorization
     * @return
     */
    public static String[] getAccessKeyIvFromAuthorization(String authorization) {
        // Null input or fewer than 16 characters after removing dashes gives {"",""}; a
        // 32-character UUID splits into two separate halves, while 16 to 31 characters give
        // overlapping parts.
        String[] result;
        if (authorization == null) {
            result = new String[]{"", ""};
        } else {
            String uuid = authorization.replace("-", "");
            if (uuid.length() < UUID_LEN) {
                if (log.isErrorEnabled()) {
                    log.error("获取authrization时错误,authorization=" + authorization);
                }
                result = new String[]{"", ""};
            } else {
                result = new String[]{uuid.substring(0, UUID_LEN),
                        uuid.substring(uuid.length() - UUID_LEN)};
            }
        }
        return result;
    }

    /**
     * Maps an uppercase hex digit to 0-15 by its position in the digit string.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    @Deprecated
    public static byte[] longToBytes(long values) {
        // Writes the value big-endian: i = 0 takes bits 56-63, so 0x0102 ends in the bytes 01 02.
        byte[] buffer = new byte[8];
        for (int i = 0; i < 8; i++) {
            int offset = 8 * (8 - i - 1);
            buffer[i] = (byte) ((values >> offset) & 0xFF);
        }
        return buffer;
    }


    @Deprecated
    public static long bytesToLong(byte[] buffer) {
        long values = 0;
        for (int i = 0; i < 8; i++) {
            values <<= 8;
            values |= (buffer[i] & 0xff);
        }
        return values;
    }

}
