/*
 * Builds signatures by joining fields with ";" and hashing the result with Md5Utils.string2Md5.
 */
package com.cn.ralrivia.commonutils;

import com.cn.sylaren.iot.commonutil.Md5Utils;

/**
 * 签名计算方法,通用的参数一自定义，格式拼接的时候需要应用的项目二次加工处理
 */
@Deprecated
public class SignUtils {
    /**
     * 签名生成函数
     * 签名构造格式：固定格式;当前格式的时间戳;Nonce随机数;Salt密钥
     * 注意：此处的数据不要考虑封装成对象，因为封装后将无法保证参与签名的格式
     */
    public static String generate(String friendType, String friendCmei, String timeStamp, String nonce, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(friendType);
        sb.append(';');
        // WEB and APP, matched ignoring case, add the first five characters of friendCmei. ("APP",
        // "ABCDEFG", "t", "n", "k") hashes "APP;ABCDE;t;n;k", and any other type hashes "X;t;n;k".
        // A friendCmei shorter than five characters throws StringIndexOutOfBoundsException.
        if ("WEB".equalsIgnoreCase(friendType) || "APP".equalsIgnoreCase(friendType)) {
            sb.append(friendCmei.substring(0, 5));
            sb.append(';');
            sb.append(timeStamp);
            sb.append(';');
            sb.append(nonce);
            sb.append(';');
            sb.append(key);
        } else {
            sb.append(timeStamp);
            sb.append(';');
            sb.append(nonce);
            sb.append(';');
            sb.append(key);
        }
        return Md5Utils.string2Md5(sb.toString());
    }

    /**
     * 分享礼品时用到的特殊签名算法
     *
     * @param key1    前端的key
     * @param key2    前端时间戳
     * @param cmeiKey 被分享的cmei密钥
     * @param code    随机码
     * @return 大写的签名
     */
    public static String generateForShare(String key1, String key2, String cmeiKey, String code) {
        String valueKey = Md5Utils.string2Md5(code);
        // Takes the last 8 characters of cmeiKey; a shorter cmeiKey throws.
        String str = key1 + ";" + key2 + ";" + cmeiKey.substring(cmeiKey.length() - 8);
        // Appends the last 8 characters of the hashed code in lowercase, hashes again, and returns
        // the result in uppercase.
        String key = Md5Utils.string2Md5(str + ";" + valueKey.substring(valueKey.length() - 8).toLowerCase());
        return key.toUpperCase();
    }

}
