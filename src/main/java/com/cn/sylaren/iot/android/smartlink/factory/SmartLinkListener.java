/*
 * Listener set through the factory, with one method per reported outcome, each receiving a JSON
 * result object.
 */
package com.cn.sylaren.iot.android.smartlink.factory;

import com.alibaba.fastjson.JSONObject;

public interface SmartLinkListener {

    void onDiscoverySuccess(JSONObject result);

    void onGetCodeSuccess(JSONObject result);

    void onBindSuccess(JSONObject result);

    void onError(JSONObject result);

}
