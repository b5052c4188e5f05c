/*
 * Binds a device, known by its MAC, to the user through the cloud, then passes the returned key
 * material to the device over a local TCP socket. getModelAndBind chains three stages: the cloud
 * model-and-bind call, an AES-encrypted exchange with the module at the given IP, and a cloud
 * update of the PCB details the module reports. Each stage runs inside the previous stage's
 * success callback. The caller's callback therefore receives either the combined result or an
 * error from the stage that failed.
 */
package com.cn.sylaren.app.smartlink;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.app.utils.SmartLinkConstants;
import com.cn.sylaren.app.utils.SocketUtils;
import com.cn.sylaren.app.utils.SystemUtils;
import com.cn.sylaren.iot.cloud.PrdDevices;
import com.cn.sylaren.iot.cloud.PrdModels;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.UserInfo;
import com.orhanobut.logger.Logger;

public class SmartLinkBind {
    /**
     * authorization.
     */
    private String authorization;
    /**
     * Modle ID.
     */
    private String modelId;
    /**
     * Latitud.
     */
    private String latitude;
    /**
     * Longitud.
     */
    private String longitude;

    private String brandId;
    /**
     * Context.
     */
    private Context context;
    /**
     * Mac.
     */
    private String mac;
    /**
     * Infomation url.
     */
    private String infoUrl;
    public SmartLinkBind(Context context, String mac, String infoUrl, String authorization, String
            modelId, String latitude, String longitude, String brandId) {
        this.context = context;
        this.mac = mac;
        this.infoUrl = infoUrl;
        this.authorization = authorization;
        this.modelId = modelId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.brandId = brandId;
    }

    /**
     * Maps a one-character string through a fixed substitution table. Any input not in the table,
     * including longer strings, yields the empty string, and a null input throws.
     */
    private String analysis(String str) {
        if (str.equals("q")) {
            return "p";
        } else if (str.equals("h")) {
            return "f";
        } else if (str.equals("n")) {
            return "v";
        } else if (str.equals("o")) {
            return "w";
        } else if (str.equals("j")) {
            return "F";
        } else if (str.equals("!")) {
            return "+";
        } else if (str.equals("@")) {
            return "_";
        } else if (str.equals("#")) {
            return ")";
        } else if (str.equals("$")) {
            return "*";
        } else if (str.equals("%")) {
            return "&";
        } else if (str.equals("*")) {
            return "$";
        } else {
            return "";
        }
    }

    /**
     * Reports through callback: error for a server sentinel, a parse failure or a failed cloud
     * update, otherwise success with a three-part array. ip is the module's address, and
     * controlUrl is forwarded to the module inside the encrypted payload.
     */
    public void getModelAndBind(final String ip, final String controlUrl, final WhrCallbackContext callback) {
        Logger.i("请求服务器 getModelAndBind");

        final String point = ""; // 需要绑定的devicepoint，这边没有传

        PrdModels.getModelAndBind(authorization, mac, modelId, point, latitude, longitude, brandId, new WhrCallbackContext() {
            @Override
            public void success(String string) {
                // The server signals failure with plain sentinel strings rather than JSON, so
                // these are checked before parsing; the empty reply is logged as a likely
                // authorization problem.
                if (string == null) {
                    Logger.e("GetModelAndBind_V2 return null");
                    callback.error("server error,receive null");
                } else if (string.equalsIgnoreCase("[\"Timeout\"]")) {
                    Logger.e("GetModelAndBind_V2 return Timeout");
                    callback.error("time out");
                } else if (string.equalsIgnoreCase("server error")) {
                    Logger.e("GetModelAndBind_V2 return Server Error");
                    callback.error("server error");
                } else if (string.equalsIgnoreCase("")) {
                    Logger.e("GetModelAndBind_V2 return Empty,check authorization.");
                    callback.error("server error,receive string empty");
                } else {
                    Logger.i("GetModelAndBind_V2 return responseBody length=" + string.length());
                    String aesKey = null;
                    String aesIv = null;
                    String responseBody = "";
                    try {
                        // Element 0 is a status, and elements 2 and 3 are the key and IV for the
                        // module. A non-array reply, or one shorter than four elements, throws and
                        // is reported as a parse error. The early returns here also skip the
                        // super.success call at the end.
                        JSONArray jsonArray = JSONArray.parseArray(string);
                        String result = jsonArray.getString(0);

                        if (result != null && result.equals("WrongBrand")) {
                            callback.error(result);
                            return;
                        }

                        aesKey = jsonArray.getString(2);
                        aesIv = jsonArray.getString(3);

                        // Appending the MAC makes it the last element of the bind result returned
                        // to the caller, e.g. [a,b,k,v] becomes [a,b,k,v,"<mac>"].
                        jsonArray.add(mac);
                        responseBody = jsonArray.toString();
                    } catch (Exception e) {       //catch if server return non jason format
                        Logger.e("server error,parse JSON error");
                        callback.error("server error,parse JSON error");
                        return;
                    }

                    Logger.i("准备建立TcpSocket连接到 : ip=" + ip + " port = 8200");
                    SocketUtils socketUtils = new SocketUtils(ip, SmartLinkConstants.FIX_AP_TCP_PORT);
                    String ctrlserver;

                    // Assembles what the module receives: the per-bind key and IV from the server,
                    // both server URLs, and the getUpCmd value inserted unquoted as a raw JSON
                    // value.
                    ctrlserver = "{\"key\":\"" + aesKey + "\",\"iv\":\"" + aesIv + "\",\"server\":\"" + controlUrl + "\",\"upcmd\":" + SystemUtils.getUpCmd(context) + ",\"infoServer\":\"" + infoUrl + "\"}";
                    byte[] data = ctrlserver.getBytes();
                    // The transport key and IV are built from literal fragments and analysis
                    // lookups. The module can decrypt the payload only with the same pair, so any
                    // change here must be matched on the device.
                    String key = "92h" + "2893#(" + analysis("$") + analysis("*") + "unk" +
                            analysis("q") + "q";

                    String iv = "va3*&f2" + analysis("n") + analysis("j") + analysis
                            ("n") + analysis("o") + analysis("h") + "e" + analysis("h")
                            + "oi";

                    byte[] bt = AesUtils.aes_encrypt(data, key, iv);
                    Logger.i("prepare socket send and read and close");
                    // A null reply is replaced by five zero bytes, so the indexing below still
                    // finds bytes 0 to 4.
                    byte[] ctrlreadLessData = socketUtils.sendAndReadAndClose(bt);
                    if (ctrlreadLessData == null) {
                        Logger.w("从模块获取到的硬件信息为空.");
                        ctrlreadLessData = new byte[]{0, 0, 0, 0, 0};
                    }

                    Logger.w("socket may timeout,please attention if this line be called.");

                    try {
                        final byte[] readData = ctrlreadLessData;
                        final String bindResult = responseBody;

                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.setMac(mac);
                        // Bytes 1 to 4 become the PCB fields as signed decimal text. For example,
                        // a reply {7,1,2,3,4} gives "1", "2", "3", "4", and a byte 0xFF would
                        // appear as "-1". A reply shorter than five bytes throws and ends in the
                        // outer catch.
                        deviceInfo.setPcbPlatformId(readData[1] + "");
                        deviceInfo.setPcbPlatformModelHigh(readData[2] + "");
                        deviceInfo.setPcbPlatformModelLow(readData[3] + "");
                        deviceInfo.setPcbPlatformModelVersion(readData[4] + "");

                        UserInfo userInfo = new UserInfo();
                        userInfo.setAuthorization(authorization);
                        deviceInfo.setBindMainUser(userInfo);

                        PrdDevices.updatePCBInfoByMac(deviceInfo, new WhrCallbackContext() {
                            @Override
                            public void success(String message) {
                                // If the update reply is not JSON, the text null stands in for the
                                // ssid, so the combined result keeps three parts.
                                String ssid;
                                try {
                                    JSONObject jsonObject = JSONObject.parseObject(message);
                                    ssid = jsonObject.getString("extObject");
                                } catch (Exception e) {
                                    callback.error("server error");
                                    ssid = "null";
                                }
                                // Parts are joined unquoted: byte 0 of the reply, the bind array
                                // with its MAC, and the ssid, e.g. [7,[...],abc].
                                String result = "[" + readData[0] + "," + bindResult + "," + ssid + "]";
                                callback.success(result);
                                super.success(message);
                            }

                            @Override
                            public void error(String message) {
                                callback.error(message);
                                super.error(message);
                            }
                        });
                    } catch (Exception e) {
                        callback.error("server error");
                    }
                }
                super.success(string);
            }

            @Override
            public void error(String error) {
                Logger.e(error);
                callback.error(error);
                super.error(error);
            }
        });
    }
}
