/*
 * Builds the provisioning object for a chosen method and fills it from one params object, in a
 * fixed order: pick the class, apply setParam, attach the listener, then copy accessKey, accessIv
 * and the whole data object onto it.
 */
package com.cn.sylaren.iot.android.smartlink.factory;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth.BlueToothConfig;
import com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap.SoftApConfig;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.broadcast.UdpBroadcastConfig;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.multicast.UdpMulticastConfig;

public class SmartLinkFactory {


    /**
     * 获取配网实体类
     *
     * @param configType
     * @param context
     * @param params                 必须包含 EnumConfigKey.ssid EnumConfigKey.password
     * @param smartLinkListener
     * @return
     */
    public static BaseSmartLinkConfig getConfig(EnumConfigType configType, Context context, JSONObject params, SmartLinkListener smartLinkListener) {

        // 实现当前配网
        BaseSmartLinkConfig smartLinkConfig = null;

        // Any type other than broadcast, multicast and bluetooth falls to SoftApConfig, including
        // onekey, softAp and a null type. Because the comparisons use ==, a null type needs no
        // separate check.
        if (EnumConfigType.broadcast == configType) {
            smartLinkConfig = new UdpBroadcastConfig(context);
        } else if (EnumConfigType.multicast == configType) {
            smartLinkConfig = new UdpMulticastConfig(context);
        } else if (EnumConfigType.bluetooth == configType) {
            smartLinkConfig = new BlueToothConfig(context);
        } else {
            smartLinkConfig = new SoftApConfig(context);
        }

        // 通信参数
        smartLinkConfig.setParam(params);
        // 设置监听器
        smartLinkConfig.setSmartLinkListener(smartLinkListener);

        // 设置通信秘钥等信息
        JSONObject data = params.getJSONObject(EnumConfigKey.data.name());
        // params must hold a data object. Without it, data is null and this line throws
        // NullPointerException after setParam and the listener have already been applied.
        String accessKey = data.getString(EnumConfigKey.accessKey.name());
        String accessIv = data.getString(EnumConfigKey.accessIv.name());
        smartLinkConfig.setAccessKey(accessKey);
        smartLinkConfig.setAccessIv(accessIv);
        smartLinkConfig.setJsonObjectCode(data);

        return smartLinkConfig;
    }

}
