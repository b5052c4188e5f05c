/*
 * Wraps and unwraps device frames laid out as a type byte, a semicolon, an identifier, a semicolon
 * and then a payload. The outer layer is AES with the fixed key and iv from SocketConstantsUtils.
 * The payload after the second semicolon may then be AES-decrypted again with a caller key or with
 * one derived from an authorization token. The combin methods build outgoing frames in the same
 * layout, and getAccessKeyIvFromAuthorization is also used by WhrSocketGenerator to derive keys
 * for user-addressed messages.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备加解密方法类
 */
public class WhrEncryptUtils {

    private static final Logger log = LoggerFactory.getLogger(WhrEncryptUtils.class);

    private static final int UUID_LEN = 16;

    /**
     * 
     * <p>
     * 识别数据内容格式。
     * <p>
     * </p>
     * <p>
     * 注意：当前方法从识别方式非常简单，没有对内容进行校验。因此若追求准确性需进行改进。
     * 
     * @param decrypedByte
     * @return 返回需要的信息
     */
    @Deprecated
    public static String[] getDeviceCodeAndTypeFromByteArr(byte[] decrypedByte) {
        // Decodes the whole buffer as UTF-8 and splits it on ';'. With at least three parts it
        // returns the second part lowercased and then the first part; otherwise it returns null.
        // For example, "A;DEV1;x" gives {"dev1","A"}. split drops trailing empty parts, so "A;B;"
        // yields null.
        String fullData = new String(decrypedByte, StandardCharsets.UTF_8);
        String[] tmpData = fullData.split(";");

        // 判断是否为新设备数据
        if (tmpData.length >= 3) {
            return new String[] { tmpData[1].toLowerCase(), tmpData[0] };
        }

        return null;
    }

    public static byte[] getCommandFromByteArr(byte[] decrypedByte) {
        byte[] command = null;
        int incIdx = 0;

        // Counts 0x3b (';') bytes and copies everything after the second one as soon as it is
        // seen. With fewer than two separators the result stays null, and a second separator in
        // the last byte gives an empty array. For 01 3b aa 3b 05 06 the command is 05 06.
        for (int i = 0; i < decrypedByte.length; i++) {
            if (decrypedByte[i] == 0x3b) {
                incIdx++;
            }

            if (incIdx == 2) {
                command = new byte[decrypedByte.length - i - 1];
                System.arraycopy(decrypedByte, i + 1, command, 0, decrypedByte.length - i - 1);
                break;
            }
        }

        return command;
    }

    /**
     * 
     * <p>
     * 结合设备编码和云端指令。
     * <p>
     * </p>
     * <p>
     * 
     * 注意：设备编码为用户/硬件指定的编号，不是uuid。
     * 
     * @param deviceTypeEnum 设备类型
     * @param deviceId 指定设备
     * @param cloudCommand 云端指定指令(一般为json字符串转的字节串)
     * @return
     */
    @Deprecated
    public static byte[] combinUidCommand(byte deviceTypeEnum, byte[] deviceId, byte[] cloudCommand) {

        // Parsers split this frame on 0x3b, so the device id must not itself contain that byte if
        // the command is to be found after the second separator.
        byte[] commandBytes = new byte[] { deviceTypeEnum, ';' };

        commandBytes = ByteArrayUtils.concat(commandBytes, deviceId);
        commandBytes = ByteArrayUtils.concat(commandBytes, new byte[] { ';' });
        commandBytes = ByteArrayUtils.concat(commandBytes, cloudCommand);

        return commandBytes;
    }

    public static byte[] combinMacCommand(byte deviceTypeEnum, String deviceId, byte[] cloudCommand) {

        byte[] commandBytes = new byte[] { deviceTypeEnum, ';' };

        // The device id text is turned into bytes through HexUtils' ASCII-hex conversion and its
        // reverse before it is placed between the separators.
        commandBytes = ByteArrayUtils.concat(commandBytes, HexUtils.hexStringToBytes(HexUtils.string2AscIiHex(deviceId)));
        commandBytes = ByteArrayUtils.concat(commandBytes, new byte[] { ';' });
        commandBytes = ByteArrayUtils.concat(commandBytes, cloudCommand);

        return commandBytes;
    }

    /**
     * 最外层解密
     * 
     * @param srcByte
     * @return
     */
    public static byte[] wrapperDecrypt(byte[] srcByte) {
        // Outer layer only: this uses the fixed shared key and iv, not the per-device or per-user
        // keys of the inner layer.
        return AesUtils.aes_decrypt(srcByte, SocketConstantsUtils.key, SocketConstantsUtils.iv);
    }

    /**
     * 最外层加密
     * 
     * @param srcByte
     * @return
     */
    public static byte[] wrapperEncrypt(byte[] srcByte) {
        return AesUtils.aes_encrypt(srcByte, SocketConstantsUtils.key, SocketConstantsUtils.iv);
    }

    /**
     * 
     * <p>
     * 第二次解密，即纯数据内容的加解密。
     * <p>
     * </p>
     * <p>
     * 注意：加解密的区别在于key和iv值的不同。
     * 
     * @param encryptByte
     * @param key
     * @param iv
     * @param authorization
     * @return
     */
    @Deprecated
    public static byte[] secondDecrypt(byte[] encryptByte, String key, String iv, String authorization) {
        if (log.isDebugEnabled()) {
            log.debug("firstDecrypt data:" + HexUtils.bytesToHexString(encryptByte));
        }

        // headIndexAdd ends as the index just past the second 0x3b, or past the only one when
        // there is just one, or 0 when there is none. The slice after it is the still-encrypted
        // payload. For 02 3b 41 42 3b c1 ... it is 5.
        int headIndexAdd = 0;
        for (int i = 0; i < encryptByte.length; i++) {
            if (encryptByte[i] == (byte) 0x3b) {
                if (headIndexAdd > 0) {
                    headIndexAdd = i + 1;
                    break;
                } else {
                    headIndexAdd = i + 1;
                }
            }
        }
        byte[] data = ByteArrayUtils.subBytes(encryptByte, headIndexAdd, encryptByte.length - headIndexAdd);
        // 非加密
        if (data.length == 1) {// 重新登录或者心跳
            return data;
        }

        // For these two frame types the caller's key and iv are replaced by halves of the
        // authorization token. Without a token nothing can be decrypted, so null is returned.
        if (encryptByte[0] == EnumDataVersion.MOBILEV2.getValue() || encryptByte[0] == EnumDataVersion.INFO_TO_APP_BY_USERID.getValue()) {
            if (StringUtils.isEmpty(authorization)) {
                if (log.isErrorEnabled()) {
                    log.error("authorization参数为空，无法解密");
                }
                return null;
            }
            String[] authorizations = getAccessKeyIvFromAuthorization(authorization);
            key = authorizations[0];
            iv = authorizations[1];
        }
        byte[] result = AesUtils.aes_decrypt(data, key, iv);
        // On success the plaintext is prefixed with the unchanged header bytes, up to and
        // including the second separator. If AES fails, result stays null.
        data = ByteArrayUtils.subBytes(encryptByte, 0, headIndexAdd);
        if (result != null) {
            result = ByteArrayUtils.concat(data, result);
        }

        if (log.isDebugEnabled()) {
            log.debug("解密返回结果：" + HexUtils.bytesToHexString(result));
        }

        return result;
    }

    public static String[] getAccessKeyIvFromAuthorization(String authorization) {
        String[] result = new String[2];
        if (authorization == null) {
            result[0] = "";
            result[1] = "";
        } else {
            // Stripping hyphens makes a UUID-style token 32 characters long. The first 16 become
            // the key and the last 16 the iv. A 16-character token gives the same string for both,
            // and a shorter token, like null, gives two empty strings.
            String accessToken = authorization.replace("-", "");
            if (accessToken.length() < UUID_LEN) {
                if (log.isErrorEnabled()) {
                    log.error("获取authrization时错误");
                }
                result[0] = "";
                result[1] = "";
            } else {
                result[0] = accessToken.substring(0, 16);
                result[1] = accessToken.substring(accessToken.length() - 16);
            }
        }
        return result;
    }
}
