/*
 * Classifies scanned QR-code text and reports the result as JSON through the supplied callback.
 * Checks run in a fixed order, and each one ends the method when it applies: null input, a WeChat
 * link, a share link or share JSON, then a device code given as a URL or as '#'-separated text.
 * Unrecognised content goes to error with type unknown. For a device code, isRequest false returns
 * the locally parsed fields, while isRequest true reports the server's model record with mac and
 * type added.
 */
package com.cn.sylaren.app.smartlink;

import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.cloud.PrdModels;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhrQrcode {
    private static String TAG = WhrQrcode.class.getSimpleName();

    public static void analysisQrcode(String artifactId, String content, boolean isRequest, WhrCallbackContext callbackContext) {
        if (content == null) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "unknown");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.error(jo.toString());
            return;
        }

        // WeChat links also go to error, but with type wechat rather than unknown.
        if (content.contains("http://weixin.qq.com")) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "wechat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.error(jo.toString());
            return;
        }

        if (content.contains("verifycode") && content.contains("deviceId")) {
            Matcher m;
            // A share URL is rewritten as share JSON so the next block handles both forms. For
            // example, ...&verifycode=XYZ&deviceId=12ab yields message "XYZ;12ab".
            Pattern p = Pattern.compile("https?://[^/]*/d/\\?m=[0-9a-z]{1,32}\\b&verifycode=(.*)&deviceId=([0-9a-z]*)$");
            m = p.matcher(content);
            if (m.find()) {
                content = String.format("{\"message\":\"%s;%s\",\"success\":true}", m.group(1), m.group(2));
            } else {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", "unknown");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.error(jo.toString());
                return;
            }
        }

        if (content.indexOf("{") == 0) {
            try {
                JSONObject share = JSONObject.parseObject(content);
                share.put("type", "share");
                // A missing message, or one without a second ';' part, throws and is reported as
                // unknown.
                String[] msg = share.getString("message").split(";");
                share.put("token", msg[0]);
                share.put("deviceId", msg[1]);

                callbackContext.success(share.toString());
            } catch (Exception e) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", "unknown");
                } catch (JSONException e1) {
                    Log.e(TAG, "JSON转换错误:" + e1.toString());
                }
                callbackContext.error(jo.toString());
            }
            return;
        }

        String mac = "", brandId = "0";

        Matcher m;

        Boolean isUrl = false;
        String type = null;

        // Underscores become '#', so both separators are handled by the patterns below.
        content = content.replace("_", "#");

        if (content.indexOf("http://") == 0 || content.indexOf("https://") == 0) {
            isUrl = true;

            Pattern p = Pattern.compile("(https?://[^/]*/d/\\?m=)([a-z0-9]{1,32}\\b)+(&d=(\\d))?(#([A-Za-z0-9]{12}))?\\b(#(\\d*))?(&t=(\\d))?(&b=(\\d))?");
            m = p.matcher(content);
        } else {
            // Groups: 1 MAC, 2 brand, 3 category, 4 digits, 5 suffix. Every part is optional, so
            // find() can succeed on an empty match, and the check below is what rejects such text.
            Pattern p = Pattern.compile("([A-Za-z0-9]{12,})?#?(whirlpool|diqua|sanyo|royalstar)?#?(washer|fridge|microwave)?\\b#?\\b(\\d+)?\\b#?([a-z0-9\\-]*)?");
            m = p.matcher(content);
        }

        // 文本的各部分都可省略：没有mac、品牌或品类的文本不是设备码
        if (!m.find() || (!isUrl && m.group(1) == null && m.group(2) == null && m.group(3) == null)) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "unknown");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.error(jo.toString());
            return;
        }

        String modelId = "2";
        String modelName = "";
        String pcbPlatformId = "0";

        if (isUrl) {
            mac = m.group(6);

            // A missing t gives unknown; any digit other than 1 or 2 gives ali_winnermicro.
            if (m.group(10) == null) {
                type = "unknown";
            } else if (m.group(10).equals("1")) {
                type = "whirlpool_smartlink";
            } else if (m.group(10).equals("2")) {
                type = "whirlpool_androidboard";
            } else {
                type = "ali_winnermicro";
            }

            if (m.group(12) != null) {
                brandId = m.group(12);
            }

            modelId = m.group(2);

            if (m.group(8) != null) {
                pcbPlatformId = m.group(8);
            }
        } else {
            // Fridge is detected anywhere in the text, not from group 3. Text codes leave type,
            // brandId and pcbPlatformId at unknown, 0 and 0.
            boolean isFridge = (content.indexOf("fridge") >= 0);

            mac = m.group(1);

            String category = isFridge ? "fridge" : "washer";

            if(m.group(5) != null) {
                if(category.equals("fridge")) {
                    modelId = "4";
                    modelName = "BCD-401WMGBUW鲁克斯棕";
                } else if(m.group(5).equalsIgnoreCase("")) {
                    modelId = "2";
                    modelName = "DG-L8033BHCT";
                } else {
                    modelId = "3";
                    modelName = "DG-L8033BACT";
                }
            } else {
                modelId = "2";
                modelName = "DG-L8033BHCT";
            }
        }

        if (!isRequest) {
            JSONObject jo = new JSONObject();

            try {
                jo.put("mac", mac);
                jo.put("type", type != null ? type : "unknown");
                jo.put("modelId", modelId);
                jo.put("modelName", modelName);
                // brandId is "0" or a single URL digit, so the conversion always parses.
                jo.put("brandId", Integer.valueOf(brandId));
                jo.put("pcbPlatformId", pcbPlatformId);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            callbackContext.success(jo.toString());
            return;
        }

        final String macAddress = mac;

        // A missing pairing field reads as 0 and so maps to ali_winnermicro. An unparsable reply
        // goes to error with the exception text prepended.
        WhrCallbackContext modelCallback = new WhrCallbackContext() {
            @Override
            public void success(String successJson) {
                try {
                    JSONObject jo = JSONObject.parseObject(successJson);

                    jo.put("mac", macAddress);
                    jo.put("type", jo.getIntValue("pairing") == 1 ? "whirlpool_smartlink" : (jo.getIntValue("pairing") == 2 ? "whirlpool_androidboard" : "ali_winnermicro"));

                    callbackContext.success(jo.toString());

                    super.success(successJson);
                } catch (Exception e) {
                    callbackContext.error(e.toString() + successJson);
                    super.error(successJson);
                }
            }

            @Override
            public void error(String errorJson) {
                callbackContext.error(errorJson);
                super.error(errorJson);
            }
        };

        System.out.println("请求服务端获取机型详细信息");
        PrdModels.getPrdModel(modelId, modelCallback);
    }
}
