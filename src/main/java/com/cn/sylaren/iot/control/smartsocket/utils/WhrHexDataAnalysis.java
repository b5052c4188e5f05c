/*
 * Turns device frames into JSON results. analysisBytesByfirstDecryptedBytes takes a frame whose
 * outer AES layer is already removed, decrypts the part after its last ';' with the device key and
 * rejoins it to the header. analysisAfterDecryptedState then classifies the bytes as relogin,
 * heartbeat, unbind, wifi version, wifi upgrade state or machine state. For machine state, the
 * whole frame, written as space-separated binary, is matched against a regex taken from param, and
 * each named group becomes a numeric or hex field. analysisCommandState sends an outgoing command
 * through the same parser.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumReturnState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备数据解析
 */
public class WhrHexDataAnalysis {


    private static final Logger log = LoggerFactory.getLogger(WhrHexDataAnalysis.class);
    
    
    /**
     * 获取指令（第二个0x3b之后的数据；只有一个0x3b时取其之后的数据）
     * 
     * @param data
     * @return
     */
    public static byte[] getCommandFromDecryptedString(byte[] data) {
        // firstIdx only records a separator at index 1 or later, because 0 also means none found.
        // With one separator the command starts after it. With none, incIdx falls back to 0, so
        // the command is everything after byte 0. For 01 3b aa 3b 05 the command is 05.
        byte[] command = null;
        int firstIdx = 0;
        int incIdx = -1;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0x3b) {
                if (firstIdx > 0) {
                    incIdx = i;
                    break;
                } else {
                    firstIdx = i;
                }
            }
        }
        if (incIdx < 0) {
            incIdx = firstIdx;
        }
        command = ByteArrayUtils.subBytes(data, incIdx + 1, data.length - incIdx - 1);
        return command;
    }

    /**
     * 获取mac地址（前两个0x3b之间的数据）
     * 
     * @param data
     * @return
     */
    public static String getMacFromData(byte[] data) {
        // As above, a separator in the first byte is not counted. With fewer than two counted
        // separators, endIndex stays 0 and null is returned.
        int headIndex = 0;
        int endIndex = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte) 0x3b) {
                if (headIndex != 0) {
                    endIndex = i;
                    break;
                } else {
                    headIndex = i;
                }
            }
        }
        if (endIndex == 0) {
            if (log.isErrorEnabled()) {
                log.error("only 1 0x3b in data");
            }
            return null;
        }
        if (headIndex == 0) {
            if (log.isErrorEnabled()) {
                log.error("no 0x3b in data");
            }
            return null;
        }
        // Returns the bytes strictly between the two separators as hex text; for example, 01 3b aa
        // bb 3b ... gives the hex of aa bb.
        byte[] macByte = ByteArrayUtils.subBytes(data, headIndex + 1, endIndex - headIndex - 1);
        return HexUtils.bytesToHexString(macByte);
    }

    /**
     * 响应数据解析
     * 
     * @param param
     * @param data
     * @param key
     * @param iv
     * @return
     */
    @Deprecated
    public static JSONObject analysisState(JSONObject param, byte[] data, String key, String iv) {
        byte[] de = WhrEncryptUtils.wrapperDecrypt(data);
        return analysisStateByfirstDecryptedBytes(param, de, key, iv);
    }

    public static JSONObject analysisStateByfirstDecryptedBytes(JSONObject param, byte[] decryptedBytes, String key, String iv) {
        byte[] dec = analysisBytesByfirstDecryptedBytes(decryptedBytes, key, iv);
        // A null or empty inner result yields null instead of being parsed.
        return dec != null && dec.length > 0 ? analysisAfterDecryptedState(param, dec) : null;
    }

    public static byte[] analysisBytesByfirstDecryptedBytes(byte[] decryptedBytes, String key, String iv) {
        byte[] decBytes = null;
        if (decryptedBytes == null) {
            if (log.isErrorEnabled()) {
                log.error("输入值首次解密值为空，导致解密失败。");
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("输入值 第一次解密码的结果={}", HexUtils.bytesToHexString(decryptedBytes));
            }
            // Scans backward for the last 0x3b (59). If none is found the loop stops at index 0,
            // and the first byte is then treated as the header. Everything after that position is
            // the device-encrypted body.
            int last3BPos = decryptedBytes.length - 1;
            while (!(decryptedBytes[last3BPos] == 59 || last3BPos <= 0)) {
                last3BPos--;
            }
            byte[] mainData = new byte[decryptedBytes.length - last3BPos - 1];
            System.arraycopy(decryptedBytes, last3BPos + 1, mainData, 0, decryptedBytes.length - last3BPos - 1);
            log.info("主体数据={}, last3B位置={}", HexUtils.bytesToHexString(mainData), last3BPos + 1);

            // 非加密
            byte[] de;

            // A one-byte body is passed on alone, without its header, which is what the one-byte
            // branch of analysisAfterDecryptedState expects.
            if (mainData.length == 1) {
                de = mainData;
                decBytes = de;
            } else {
                de = AesUtils.aes_decrypt(mainData, key, iv);
                // On decryption failure decBytes stays null, and callers turn that into a null
                // result.
                if (de == null) {
                    if (log.isErrorEnabled()) {
                        log.error("====WebServiceForGome analysisState==== 设备密钥解密失败,输入值：{}", mainData);
                    }
                } else {
                    // Rebuilds the frame as header plus plaintext: bytes 0..last3BPos are copied
                    // unchanged and the plaintext follows. With the last separator at 4 and 6
                    // plaintext bytes, the result has 11 bytes.
                    decBytes = new byte[de.length + last3BPos + 1];
                    System.arraycopy(decryptedBytes, 0, decBytes, 0, last3BPos + 1);
                    System.arraycopy(de, 0, decBytes, last3BPos + 1, de.length);
                }
            }
        }
        return decBytes;
    }

    /**
     * 响应数据解析
     * 
     * @param param
     * @param de
     * @return
     */
    public static JSONObject analysisAfterDecryptedState(JSONObject param, byte[] de) {
        // param must hold "reg", a regex over the binary text, and "regName", a list such as
        // ["a","nop","b"]. The brackets are removed here and the quotes are removed per name
        // later, and each name maps to capture group index+1.
        String pattern = param.getString("reg");// 正则表达式
        String regName = param.getString("regName");// 分组命名
        regName = regName.replace("[", "");
        regName = regName.replace("]", "");
        String[] regNames = regName.split(",");

        // 返回解析json
        JSONObject j = new JSONObject();
        JSONObject command = new JSONObject();
        command.put("a", new String(""));
        String binData = ByteArrayUtils.bytesToBinaryStringWithSpace(de);
        String deHex = HexUtils.bytesToHexString(de);
        if (log.isDebugEnabled()) {
            log.debug("hex bytes is:" + deHex);
        }

        // A one-byte frame carries only a status code. An unknown code returns an object with no
        // state.
        if (de.length == 1) {

            if (de[0] == EnumDataVersion.RELOGIN.getValue()) {
                j.put("state", EnumReturnState.RELOGIN);
                j.put("user", "");
                return j;
            } else if (de[0] == EnumDataVersion.HEARBEAT.getValue()) {
                j.put("state", EnumReturnState.HEARTBEAT);
                return j;
            } else {
                if (log.isErrorEnabled()) {
                    log.error("未定义的状态值:" + de[0]);
                }
                return j;
            }
        }

        // 解绑帧以 3b51(;Q) 结尾, 每字节两位十六进制
        if (deHex.endsWith("3b51")) {
            j.put("state", EnumReturnState.UNBIND);
            j.put("device", "");
            j.put("data", deHex);
            return j;
        }

        // The command is what follows the second separator, and the mac is the hex text between
        // the first two. mac is null when the frame has fewer than two counted separators.
        byte[] command2 = WhrHexDataAnalysis.getCommandFromDecryptedString(de);
        int commandLen = command2.length;
        String mac = WhrHexDataAnalysis.getMacFromData(de);
        // Only these exact lengths identify the wifi frames. Any other command, even one that
        // starts with the same byte, falls through to regex parsing as machine state.
        if (command2.length == 6 && command2[0] == EnumDataVersion.WIFI_VERSION.getValue()) {
            j.put("state", EnumReturnState.WIFI_VERSION);
            j.put("device", mac);
            j.put("command", HexUtils.bytesToHexString(command2));
            return j;
        } else if (command2.length == 3 && command2[0] == EnumDataVersion.WIFI_UPGRADE_STATE.getValue()) {
            j.put("state", EnumReturnState.WIFI_UPGRADE_STATE);
            j.put("device", mac);
            j.put("command", HexUtils.bytesToHexString(command2));
            return j;
        } else {
            j.put("state", EnumReturnState.MACHINE_STATE);
            j.put("device", mac);
            j.put("command", HexUtils.bytesToHexString(command2));
        }

        if (log.isDebugEnabled()) {
            log.debug("正则表达式解析 原始字符串=" + deHex);
            log.debug("正则表达式解析 二进制:" + binData);
        }

        // matches() requires the regex to cover the whole binary string, header bytes included. A
        // failed match discards everything built so far and returns null.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(binData);

        JSONObject fields = new JSONObject();
        if (m.matches()) {
            for (int j2 = 0; j2 < regNames.length; j2++) {
                String tmStr = regNames[j2].replace("\"", "");

                // Names starting with nop mark padding groups and are skipped, but their group
                // index still counts.
                if (!(tmStr.indexOf("nop") == 0)) {
                    if (j2 + 1 > m.groupCount()) {
                        // 预留部分,标记设备未返回参数,需要将其赋为0
                        fields.put(tmStr, 0);
                    } else {
                        if (m.group(j2 + 1) == null) {
                            // 未查找到的,将其认定为0
                            fields.put(tmStr, 0);
                        } else {
                            String groupValue = m.group(j2 + 1).trim();// 查询的值
                            if (!groupValue.contains(" ")) {
                                // A group without spaces is one binary number. Names longer than
                                // 11 characters that end in temperature are rescaled by (v-100)/2
                                // with integer division: 10010110 (150) gives 25, and 10010111
                                // (151) also gives 25. A name that is exactly "temperature" is not
                                // rescaled.
                                int temp = Integer.parseInt(groupValue, 2);
                                if (tmStr.length() > 11 && "temperature".equals(tmStr.substring(tmStr.length() - 11))) {
                                    temp -= 100;
                                    temp /= 2;
                                }
                                fields.put(tmStr, temp);
                            } else {
                                // A group containing spaces is split on them. Each piece is read
                                // as binary and written as two hex digits, so "00001010 11111111"
                                // becomes "0aff".
                                String[] hexArr = groupValue.split(" ");
                                StringBuilder sb = new StringBuilder();
                                for (String tmpStr : hexArr) {
                                    String str = Integer.toHexString(Integer.parseInt(tmpStr, 2));
                                    if (str.length() == 1) {
                                        sb.append('0');
                                        sb.append(str);
                                    } else {
                                        sb.append(str);
                                    }
                                }
                                fields.put(tmStr, sb.toString());
                            }

                        }
                    }
                }
            }
            // This field is set to 0 after parsing, so it overwrites any parsed value of the same
            // name.
            fields.put("view_control_connectfault", 0);
            fields.remove("nop");// 去掉nop
            if (log.isDebugEnabled()) {
                log.debug("正则表达式解析 结果:" + fields);
            }
            // The parsed fields replace the command hex stored earlier. The "a" entry of the
            // temporary object is not copied into the result.
            command.put("command", fields);
            j.put("command", command.get("command"));
            return j;
        } else {
            if (log.isErrorEnabled()) {
                log.error("正则表达式解析失败:" + pattern);
            }
            return null;
        }
    }

    /**
     * 向设备写数据解析
     * 
     * @param mac
     * @param param
     * @param command
     * @return
     */
    public static JSONObject analysisCommandState(String mac, JSONObject param, byte[] command) {
        // The command is framed as DEVICEV1;mac;command before parsing. The regex must therefore
        // also cover these added header bytes, and the device field comes back as the hex of the
        // bytes combinMacCommand made from the mac.
        byte[] data = WhrEncryptUtils.combinMacCommand(EnumDataVersion.DEVICEV1.getValue(), mac, command);
        if (log.isDebugEnabled()) {
            log.debug(HexUtils.bytesToHexString(data));
        }

        return WhrHexDataAnalysis.analysisAfterDecryptedState(param, data);
    }
}
