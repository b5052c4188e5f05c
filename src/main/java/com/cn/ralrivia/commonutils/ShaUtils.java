/*
 * Hashes a string with SHA-256 and returns 64 lowercase hex characters. The input bytes use the
 * platform default charset.
 */
package com.cn.ralrivia.commonutils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaUtils {
    public static String sha256hexStr(String plainText) throws NoSuchAlgorithmException {
        // 创建一个提供信息摘要算法的对象，初始化为SHA-256算法的对象
        MessageDigest sha = MessageDigest.getInstance("SHA-256");

        // 添加要进行计算摘要的信息
        sha.update(plainText.getBytes());

        // 得到该摘要
        byte[] digesta = sha.digest();

        StringBuilder sb = new StringBuilder();
        // 转化成字符串
        for (byte b : digesta) {
            // "%02X" pads each byte to two digits, so 0x0A becomes "0a".
            sb.append(String.format("%02X", b).toLowerCase());
        }

        return sb.toString();
    }
}
