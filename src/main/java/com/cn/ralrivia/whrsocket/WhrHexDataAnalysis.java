/*
 * Parses and builds device frames that carry a mac between the first two ';' bytes and a command
 * after them. Received data goes through analysisState, which strips the outer layer with
 * wrapperDecrypt, then analysisStateByfirstDecryptedBytes, which AES-decrypts everything after a
 * 15-byte clear prefix, then analysisAfterDecryptedState. That last step maps the bytes to a JSON
 * object with a state, a device and a command, using the receive section of a JSON description.
 * analysisCommandState sends a locally built command frame through that same last step. encrypt
 * goes the other way: it builds a handshake or command frame, AES-encrypts the command, wraps the
 * frame with wrapperEncrypt and puts the wrapped length in front.
 */
package com.cn.ralrivia.whrsocket;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.ralrivia.commonutils.WhrPublicConstants.DEVICE_MODE;
import com.cn.ralrivia.commonutils.WhrPublicConstants.RETURN_STATE;
import com.cn.ralrivia.commonutils.WhrPublicConstants.WhrProtocalType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrHexDataAnalysis {
    private static final Logger log = LoggerFactory.getLogger(WhrHexDataAnalysis.class);

    /**
     * 取第二个分号之后的字节（只有一个分号时取该分号之后的字节）
     *
     * @param final_hex 解密之后的数据
     * @return 指令部分的字节数组
     */
    public static byte[] getCommandFromDecryptedString(byte[] final_hex) {
        // Keeps the last two ';' positions, and the loop stops only once the earlier of them is
        // above 0, so a ';' at index 0 does not count as the first one. With one ';' the command
        // is whatever follows it; with none, the index stays 0 and everything after byte 0 is
        // returned. Example: bytes D ; 1 2 ; 5 0 stop at index 4 and return the bytes 5 0.
        int semicolonIndex1 = 0;
        int semicolonIndex2 = 0;
        for (int i = 0; i < final_hex.length; i++) {
            byte b = final_hex[i];
            if (b == ';') {
                semicolonIndex1 = semicolonIndex2;
                semicolonIndex2 = i;
                if (semicolonIndex1 > 0) {
                    break;
                }
            }
        }
        return com.cn.sylaren.iot.commonutil.ByteArrayUtils.subBytes(final_hex, semicolonIndex2 + 1, final_hex.length - semicolonIndex2 - 1);
    }

    public static String getMacFromData(byte[] data) {
        // index1 holds the first ';' and index2 the next one, with 0 meaning unset, so a ';' at
        // index 0 is passed over. Without a second ';' the result is null. Example: bytes D ; 1 2
        // ; x give the bytes '1' '2', which are returned as the hex text 3132.
        int index1 = 0, index2 = 0;
        //找到两个分号
        for (int i = 0; i < data.length; i++) {
            if (data[i] != ';') {
                continue;
            }
            if (index1 != 0) {
                index2 = i;
                break;
            } else {
                index1 = i;
            }
        }
        if (index2 == 0) {
            if (log.isErrorEnabled()) {
                log.error("only 1 0x3b in data");
            }
            return null;
        }
        if (index1 == 0) {
            if (log.isErrorEnabled()) {
                log.error("no 0x3b in data");
            }
            return null;
        }
        //把mac取到
        byte[] macByte = com.cn.sylaren.iot.commonutil.ByteArrayUtils.subBytes(data, index1 + 1, index2 - index1 - 1);
        return WhrEncryptUtils.bytesToHexString(macByte);
    }


    public static JSONObject analysisState(String desc, byte[] data, String key, String iv) {
        // Removes the outer wrapper layer first; the inner AES step then uses the key and iv
        // passed in.
        byte[] hex1Decrypt = WhrEncryptUtils.wrapperDecrypt(data);
        return analysisStateByfirstDecryptedBytes(desc, hex1Decrypt, key, iv);
    }

    /**
     * Layout assumed: a 15-byte clear prefix followed by an AES body. Input shorter than 15 bytes
     * gives null.
     */
    public static JSONObject analysisStateByfirstDecryptedBytes(String desc, byte[] hex1Decrypt, String key, String iv) {
        if (hex1Decrypt == null || hex1Decrypt.length < 15) {
            if (log.isErrorEnabled()) {
                log.error("输入值首次解密值为空");
            }
            return null;
        }
        if (log.isDebugEnabled()) {
            log.debug("第一次解密码的结果：" + WhrEncryptUtils.bytesToHexString(hex1Decrypt));
        }

        //只取从第15位开始 所有的字节数据
        byte[] srcBody = new byte[hex1Decrypt.length - 15];
        System.arraycopy(hex1Decrypt, 15, srcBody, 0, hex1Decrypt.length - 15);

        // A one-byte body is not decrypted; its state is returned as is.
        if(srcBody.length == 1){
            byte[] method = new byte[1];
            method[0] = srcBody[0];
            JSONObject jsonPartby3b = new JSONObject();
            // The result carries only the offline state constant, whatever value the single body
            // byte has.
            jsonPartby3b.put("state",WhrPublicConstants.RETURN_STATE_OFFLINE);
            return jsonPartby3b;
        }
        // A null result from aes_decrypt ends the parse with null. An input of exactly 15 bytes
        // reaches this call with an empty body.
        byte[] decyrptRS = AesUtils.aes_decrypt(srcBody, key, iv);
        if (decyrptRS == null) {
            if (log.isErrorEnabled()) {
                log.error("====WebServiceForGome analysisState==== 固定密钥解密失败");
            }
            return null;
        }

        //处理之后的字节数组
        byte[] hex2Decrypt = new byte[decyrptRS.length + 15];
        // The clear 15-byte prefix goes back in front of the plaintext so the later ';' searches
        // see the whole frame. Example: 15 clear bytes plus a body that decrypts to 20 bytes give
        // a 35-byte array.
        System.arraycopy(hex1Decrypt, 0, hex2Decrypt, 0, 15);

        System.arraycopy(decyrptRS, 0, hex2Decrypt, 15, decyrptRS.length);


        return WhrHexDataAnalysis.analysisAfterDecryptedState(desc, hex2Decrypt);
    }


    public static JSONObject analysisAfterDecryptedState(String desc, byte[] hex2Decrypt) {
        // desc must parse to an object that holds a receive object, because receive is used
        // without a null check. Only binary parsing is supported, so a receive type of json
        // returns null.
        JSONObject descJSON = JSONObject.parseObject(desc);
        JSONObject receive = descJSON.getJSONObject("receive");

        if ("json".equals(receive.getString("type"))) {
            if (log.isErrorEnabled()) {
                log.error("控制数据非透传方式，目前还不支持");
            }
            return null;//目前还不支持。
        }
        //目前只支持二进制的数据解析。
        String regex = receive.getString("reg"); //正则表达式的数字 没用过的位数为 nopx. x为顺序数字
        // Splits on commas only, so names must not contain commas; quotes are stripped later in
        // the loop below.
        String regNames[] = receive.getString("regName").replace("[", "").replace("]", "").split(",");
        //regName中的双引号会被去掉

        JSONObject returnJO = new JSONObject();
        // The regex is matched against this binary text, not against the hex text, and a group
        // that contains spaces is later split on them, with each piece read as one byte.
        final String binary_returnstate_str = WhrEncryptUtils.bytesToBinaryStringWithSpace(hex2Decrypt);
        String hex_returnstate_str = WhrEncryptUtils.bytesToHexString(hex2Decrypt);
        if (log.isDebugEnabled()) {
            log.debug("hex bytes is:" + hex_returnstate_str);
            log.debug("description:" + desc);
        }


        // A one-byte frame is a bare status. Relogin also clears user, and heartbeat sets only the
        // state. Any other byte is logged and an empty object, not null, is returned.
        if (hex2Decrypt.length == 1) {
            switch (hex2Decrypt[0]) {
                case WhrPublicConstants.RETURN_STATE_RELOGIN://告诉前台，该登出了
                    returnJO.put("state", RETURN_STATE.RELOGIN);
                    returnJO.put("user", "");
                    break;
                case WhrPublicConstants.RETURN_STATE_HEARTBEAT: //心跳
                    returnJO.put("state", RETURN_STATE.HEARTBEAT);
                    break;
                default:
                    if (log.isErrorEnabled()) {
                        log.error("未定义的状态值:" + hex2Decrypt[0]);
                    }
                    break;
            }
            return returnJO;
        }

        // An unbind frame ends with ';' 'Q' (mac;Q); the hex text has two digits a byte.
        if (hex_returnstate_str.endsWith("3b51")) {//以3b51结尾时返回解绑状态
            // This check runs before any ';' parsing, so no mac is extracted and the full hex text
            // goes into data.
            returnJO.put("state", RETURN_STATE.UNBIND);
            returnJO.put("device", "");
            returnJO.put("data", hex_returnstate_str);
            return returnJO;
        }
        // Both helpers read the same frame: the command is what follows the second ';', and the
        // device is the hex of the bytes between the first two. A frame with only one ';' gives a
        // null device.
        byte[] returnstate_string = getCommandFromDecryptedString(hex2Decrypt);
        String mac_string = getMacFromData(hex2Decrypt);

        // A command starting with 'R' that is exactly 6 bytes is reported as a version reply.
        if (returnstate_string.length == 6 && returnstate_string[0] == 'R') {
            returnJO.put("state", RETURN_STATE.WIFI_VERSION);
            returnJO.put("device", mac_string);
            returnJO.put("command", WhrEncryptUtils.bytesToHexString(returnstate_string));
            return returnJO;
        }
        returnJO.put("state", RETURN_STATE.MACHINE_STATE);
        returnJO.put("device", mac_string);
        // Overwritten below by the parsed fields when the regex matches.
        returnJO.put("command", WhrEncryptUtils.bytesToHexString(returnstate_string));

        if (log.isDebugEnabled()) {
            log.debug("正则表达式解析 原始字符串=" + hex_returnstate_str);
            log.debug("正则表达式解析 二进制:" + binary_returnstate_str);
        }
        //reg转正则表达式的Pattern
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(binary_returnstate_str);
        JSONObject ajo = new JSONObject();
        if (matcher.matches()) {
            // Name i maps to capture group i+1. A name past the last group and a group that did not
            // participate give 0.
            for (int i = 0; i < regNames.length; i++) {
                String regNamestr = regNames[i].replace("\"", "");
                // Names starting with nop stay out of the result but still use up their group
                // number, because i advances for them too.
                if (regNamestr.indexOf("nop") == 0) {//不需要处理。
                    continue;
                }
                if (i + 1 > matcher.groupCount()) {
                    ajo.put(regNamestr, 0);
                    continue;
                }
                if (matcher.group(i + 1) == null) {
                    ajo.put(regNamestr, 0);
                    continue;
                }
                String cellstr = matcher.group(i + 1).trim();
                if (cellstr.contains(" ") == false) {
                    // No space means a field inside one byte, and its bits are read as an unsigned
                    // number, so 00010100 gives 20. An empty or non-binary group throws
                    // NumberFormatException.
                    int cellInt = Integer.parseInt(cellstr, 2);
                    // Only names that end with temperature and are longer than that word are
                    // scaled. The raw value has 100 taken off and is then halved with integer
                    // division toward zero, so 150 gives 25 and 51 gives -24.
                    if (regNamestr.length() > "temperature".length() && "temperature".equals(regNamestr.substring(regNamestr.length() - "temperature".length()))) {
                        cellInt -= 100;
                        cellInt /= 2;
                    }
                    ajo.put(regNamestr, cellInt);
                } else {
                    //多个字节的情况 每个字节转成两位16进制后拼接
                    String cellarrStr[] = cellstr.split(" ");
                    // A field spanning several bytes becomes hex text with two digits per byte, so
                    // 00000001 11111111 gives 01ff.
                    StringBuilder cellStringBuilder = new StringBuilder();
                    for (String cellOri : cellarrStr) {
                        String byteHex = Integer.toHexString(Integer.parseInt(cellOri, 2));
                        if (byteHex.length() == 1) {
                            cellStringBuilder.append('0');
                            cellStringBuilder.append(byteHex);
                        } else {
                            cellStringBuilder.append(byteHex);
                        }
                    }
                    ajo.put(regNamestr, cellStringBuilder.toString());
                }
            }

            //机型没有提出的数据，也一并提出
            ajo.put("view_control_connectfault",0);


            ajo.remove("nop");
            if (log.isDebugEnabled()) {
                log.debug("正则表达式解析 结果:" + ajo.toString());
            }
            // On a match, command is replaced by the parsed fields, which always include
            // view_control_connectfault set to 0.
            returnJO.put("command", ajo);
            return returnJO;
        }
        if (log.isErrorEnabled()) {
            log.error("正则表达式解析失败:" + regex);
        }
        // A frame that the regex does not match gives null, not the state and device gathered
        // above.
        return null;

    }


    /**
     * 该请求 是来自与发送出口，而非接收口。即这是一个请求。而不是返回
     *
     * @param mac
     * @param desc
     * @param CommandType
     * @return
     */
    public static JSONObject analysisCommandState(String mac, String desc, byte[] CommandType) {

        // combinMacCommand builds a frame from the device mode, the mac and the command, so an
        // outgoing command is decoded by the same regex rules as a frame received from a device.
        byte[] decryptedContent = WhrEncryptUtils.combinMacCommand(DEVICE_MODE.DEVICE.getValue(), mac, CommandType);
        if (log.isDebugEnabled()) {
            log.debug(WhrEncryptUtils.bytesToHexString(decryptedContent));
        }
        return analysisAfterDecryptedState(desc, decryptedContent);
    }


    /**
     * 根据登录的协议信息，返回为握手需要的字节数组
     *
     * @param whrType
     * @param mac
     * @param useId
     * @param deviceSource
     * @param byteCommand
     * @param key
     * @param iv
     * @return
     */
    public static byte[] encrypt(WhrProtocalType whrType, String mac, String useId, String deviceSource, byte[] byteCommand, String key, String iv) {


        //最基本的组合方式
        byte[] frame = null;
        // The first byte is the mode for the type. Mac and UserId add ';' (59), while UserId2 uses
        // length bytes instead of separators. Any other type gives null.
        if (whrType.equals(WhrProtocalType.Mac)) {
            frame = new byte[]{DEVICE_MODE.DEVICE.getValue(), 59};
        } else if (whrType.equals(WhrProtocalType.UserId)) {
            frame = new byte[]{DEVICE_MODE.MOBILEV1.getValue(), 59};
        } else if (whrType.equals(WhrProtocalType.UserId2)) {
            frame = new byte[]{DEVICE_MODE.MOBILEV2.getValue()};
        } else {
            if (log.isInfoEnabled()) {
                log.info(WhrHexDataAnalysis.class.getSimpleName() + " data error,type not allowed:" + whrType);
            }
            return null;
        }

        //接下来是具体内容。分不同的类型。
        if (whrType.equals(WhrProtocalType.UserId2)) {
            // Each field is written as its length in one byte, then its bytes in the platform
            // default charset, so a field longer than 127 bytes wraps to a negative length byte. A
            // fixed byte 8 and the current time in milliseconds from longToBytes follow the three
            // fields.
            byte byteMac[] = mac.getBytes();
            byte byteUserId[] = useId.getBytes();
            byte byteDeviceSource[] = deviceSource.getBytes();
            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, new byte[]{(byte) byteMac.length});
            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, byteMac);
            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, new byte[]{(byte) byteUserId.length});
            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, byteUserId);
            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, new byte[]{(byte) byteDeviceSource.length});
            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, byteDeviceSource);

            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, new byte[]{8});
            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, WhrEncryptUtils.longToBytes(System.currentTimeMillis()));
            byte[] encrypedByte = null;
            // The command goes in clear when the user id is empty or when key or iv is null. It is
            // AES-encrypted only when there is a user id and both key and iv are present.
            if ("".equals(useId)) {
                encrypedByte = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, byteCommand);
            } else if (key != null && iv != null) {
                encrypedByte = AesUtils.aes_encrypt(byteCommand, key, iv);
                encrypedByte = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, encrypedByte);
            } else {
                encrypedByte = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, byteCommand);
            }
            // The outer layer is applied to the whole frame after the AES step, and the length
            // prefix counts the wrapped bytes.
            encrypedByte = WhrEncryptUtils.wrapperEncrypt(encrypedByte);


            byte[] lengthByte = com.cn.sylaren.iot.commonutil.ByteArrayUtils.intToByteArray(encrypedByte.length);
            return com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(lengthByte, encrypedByte);
        }
        if (whrType.equals(WhrProtocalType.UserId)) {
            // The frame reads MOBILEV1 mode, ';', user id, ';', AES-encrypted command, and is then
            // wrapped and given a length prefix.
            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, useId.getBytes());
            try {
                // A key shorter than 16 characters gives null. A null key throws inside the try
                // and also ends in null through the catch.
                if (key.length() < 16) {
                    if (log.isErrorEnabled()) {
                        log.error("in " + WhrHexDataAnalysis.class.getSimpleName() + ": accessKey length < 16");
                    }
                    return null;
                }
                byte[] encrypedByte = AesUtils.aes_encrypt(byteCommand, key, iv);

                frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, new byte[]{(byte) 59});
                frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, encrypedByte);


                encrypedByte = WhrEncryptUtils.wrapperEncrypt(frame);


                byte[] lengthByte = com.cn.sylaren.iot.commonutil.ByteArrayUtils.intToByteArray(encrypedByte.length);


                return com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(lengthByte, encrypedByte);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
                return null;
            }
        } else {
            // Same layout as the UserId branch, with the mac bytes in place of the user id, which
            // gives the mode;mac; shape that getMacFromData reads.
            frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, mac.getBytes());
            try {
                if (key.length() < 16) {
                    if (log.isErrorEnabled()) {
                        log.error("in " + WhrHexDataAnalysis.class.getSimpleName() + ": accessKey length < 16");
                    }
                    return null;
                }
                byte[] encrypedByte = AesUtils.aes_encrypt(byteCommand, key, iv);

                frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, new byte[]{(byte) 59});
                frame = com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(frame, encrypedByte);


                encrypedByte = WhrEncryptUtils.wrapperEncrypt(frame);


                byte[] lengthByte = com.cn.sylaren.iot.commonutil.ByteArrayUtils.intToByteArray(encrypedByte.length);


                return com.cn.sylaren.iot.commonutil.ByteArrayUtils.concat(lengthByte, encrypedByte);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
                return null;
            }
        }

    }

}
