package com.cn.sylaren.iot.http;

import com.alibaba.fastjson.JSONObject;

/**
 * success receives the parsed JSON of a 2xx reply. error receives either the server's JSON or a
 * {"success": false, "msg": ...} object.
 */
public interface IHttpCallback {

    /**
     * 请求成功后回调函数
     *
     * @param ret 请求返回json
     */
    void success(JSONObject ret);

    /**
     * 请求失败后回调函数
     *
     * @param ret 返回json串
     */
    void error(JSONObject ret);
}
