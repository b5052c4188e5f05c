/*
 * Builds the fastjson result objects that report a request outcome, copying the message and code
 * of an EnumCloudCode under the key names held in InfoCloudConstants.RET_KEY.
 */
package com.cn.sylaren.iot.info.sdk.model;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.info.sdk.constants.EnumCloudCode;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

public class RetFormatter {

    /**
     * 外部异常的返回值，或者是外部系统错误返回的异常值，此次外面的转发过来.
     *
     * @param success 请求是否成功
     * @param ec      返回引擎的错误码
     * @param extMsg  外面异常的错误码
     * @return 返回信息
     */
    public static JSONObject get(boolean success, EnumCloudCode ec, String extMsg) {
        // Adds the outside error text under EXT_MSG after the three shared keys; ec must not be
        // null, since its getters are called directly.
        JSONObject ret = new JSONObject();
        ret.put(InfoCloudConstants.RET_KEY.SUCCESS, success);
        ret.put(InfoCloudConstants.RET_KEY.MSG, ec.getMsg());
        ret.put(InfoCloudConstants.RET_KEY.CODE, ec.getCode());
        ret.put(InfoCloudConstants.RET_KEY.EXT_MSG, extMsg);
        return ret;
    }

    /**
     * 转化外部请求请求返回信息.
     *
     * @param success 返回
     * @param ec      返回错误码
     * @return json返回格式，参见其静态常量类{@link InfoCloudConstants.RET_KEY}
     */
    public static JSONObject get(boolean success, EnumCloudCode ec) {
        // Uses the same keys as the three-argument form, but adds no EXT_MSG entry.
        JSONObject ret = new JSONObject();
        ret.put(InfoCloudConstants.RET_KEY.SUCCESS, success);
        ret.put(InfoCloudConstants.RET_KEY.MSG, ec.getMsg());
        ret.put(InfoCloudConstants.RET_KEY.CODE, ec.getCode());
        return ret;
    }
}
