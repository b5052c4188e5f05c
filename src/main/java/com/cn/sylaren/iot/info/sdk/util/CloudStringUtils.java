/*
 * Splits an authorization string into a two-element array holding a 16-character access key and a
 * 16-character IV; null or too-short input gives two empty strings.
 */
package com.cn.sylaren.iot.info.sdk.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStringUtils {

    private static final Logger log = LoggerFactory.getLogger(CloudStringUtils.class);

    public static String[] getAccessKeyIvFromAuthorization(String authorization) {
        String access_key;
        String iv;
        if (authorization == null) {
            access_key = "";
            iv = "";
        } else {
            // After hyphens are removed, 32 remaining characters give key = first 16 and IV = last
            // 16, while 20 characters give overlapping parts that share the middle 12.
            String authNospacing = authorization.replace("-", "");
            int aesKeyLength = 16;
            if (authNospacing.length() < aesKeyLength) {
                if (log.isErrorEnabled()) {
                    log.error("获取authrization时错误,authorization length=" + authorization.length());
                }
                access_key = "";
                iv = "";
            } else {
                access_key = authNospacing.substring(0, aesKeyLength);
                iv = authNospacing.substring(authNospacing.length() - aesKeyLength);
            }
        }
        return new String[]{access_key, iv};
    }
}
