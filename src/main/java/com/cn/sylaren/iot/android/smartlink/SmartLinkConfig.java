/*
 * Runs several device network-setup methods at once: UDP broadcast, multicast, soft AP and
 * Bluetooth. When one method reports that it found the device, the others are stopped. startConfig
 * first makes the phone join the target Wi-Fi. It then asks the cloud for a code. On success it
 * stores the response's data into jsonData and calls startConfigPipe, which builds each selected
 * method through SmartLinkFactory and starts it. All state is static: one instance per method, a
 * flag that gives the UDP listener to only one of broadcast and multicast, and a single
 * DiscoveryReceiver. That receiver is registered on the first pipe start and unregistered only by
 * the no-argument stopConfig.
 */
package com.cn.sylaren.iot.android.smartlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.entity.ConfigType;
import com.cn.sylaren.iot.android.smartlink.factory.BaseSmartLinkConfig;
import com.cn.sylaren.iot.android.smartlink.factory.SmartLinkFactory;
import com.cn.sylaren.iot.android.smartlink.factory.SmartLinkListener;
import com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth.BlueToothConfig;
import com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap.SoftApConfig;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.broadcast.UdpBroadcastConfig;
import com.cn.sylaren.iot.android.smartlink.utils.WifiUtil;
import com.cn.sylaren.iot.commonutil.SystemUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.iot.info.sdk.http.PrdDevicesV2Utils;
import com.orhanobut.logger.Logger;

import java.util.Objects;

/**
 * 多线程实现快连
 */
public class SmartLinkConfig {
    private static final String TAG = SmartLinkConfig.class.getSimpleName();

    /**
     * 当前UDP端口的使用情况 目的是为了多协议并行时,避免冲突,只有一个监听udp端口的线程占用udp端口
     */
    private static boolean udpListenerBusy;

    /**
     * 多播快连
     */
    private static BaseSmartLinkConfig smartLinkMult;
    /**
     * 广播快连
     */
    private static BaseSmartLinkConfig smartLinkBroad;
    /**
     * hotspot快连
     */
    private static BaseSmartLinkConfig smartLinkSoftAp;

    /**
     * 蓝牙配网
     */
    private static BaseSmartLinkConfig smartLinkBle;

    /**
     * 已注册的发现广播接收器及注册它的上下文，停止全部配网时注销
     */
    private static DiscoveryReceiver discoveryReceiver;
    /**
     * Kept so that unregistration uses the same context that registered the receiver. If it is
     * overwritten or left out, unregisterReceiver would not find the receiver.
     */
    private static Context receiverContext;

    /**
     * 接受到发现事件的广播接收器
     */
    public static class DiscoveryReceiver extends BroadcastReceiver {

        /**
         * The sender is the discovering method's class simple name, compared in any case. Each
         * branch stops the three other methods and leaves the sender running. Any name that is not
         * broadcast, soft AP or Bluetooth is treated as multicast. requireNonNull throws when the
         * intent has no extras.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String sender = Objects.requireNonNull(intent.getExtras()).getString(SmartLinkConstants.BROADCAST_DISCOVER_KEY);

            Logger.i("配网入口函数接收到 " + sender + " 的发现广播，准备停止其它配网方式");

            if (sender.equalsIgnoreCase(UdpBroadcastConfig.class.getSimpleName())) {
                // 广播发现，则只允许广播发现事件继续存活
                stopMult();
                stopSoftAp();
                stopBluetooth();
            } else if (sender.equalsIgnoreCase(SoftApConfig.class.getSimpleName())) {
                // softAp发现，则只允许softAp发现事件继续存活
                stopBluetooth();
                stopBroad();
                stopMult();
            } else if (sender.equalsIgnoreCase(BlueToothConfig.class.getSimpleName())) {
                // 蓝牙发现，则只允许蓝牙发现事件继续存活
                stopSoftAp();
                stopBroad();
                stopMult();
            } else {
                // 多播发现，则只允许多播发现事件继续存活
                stopBroad();
                stopSoftAp();
                stopBluetooth();
            }
        }
    }

    /**
     * 初始配网方式
     * @param context           上下文
     * @param smartLinkListener 配网状态监听器
     * @param jsonData          配网参数
     * @param configType        要使用的配网方式
     */
    static void startConfigPipe(Context context, SmartLinkListener smartLinkListener, JSONObject jsonData, ConfigType configType) {
        // The order of these blocks matters. Broadcast is set up before multicast, so when both
        // are selected and the port is free, broadcast gets the UDP listener. Multicast then gets
        // setEnableUdpListener(false). Soft AP and Bluetooth do not touch the flag.
        if (configType.isBroadcast()) {
            // 广播发送pipe
            smartLinkBroad = SmartLinkFactory.getConfig(EnumConfigType.broadcast, context, jsonData, smartLinkListener);
            smartLinkBroad.setEnableUdpListener(!udpListenerBusy);
            if (!udpListenerBusy) {
                // 如果udp端口空闲,那么监听udp端口的行为,应由广播占用
                udpListenerBusy = true;
            }
            smartLinkBroad.startConfig();
        }
        if (configType.isMultibroad()) {
            // 多播发送pipe
            smartLinkMult = SmartLinkFactory.getConfig(EnumConfigType.multicast, context, jsonData, smartLinkListener);
            smartLinkMult.setEnableUdpListener(!udpListenerBusy);
            if (!udpListenerBusy) {
                // 如果udp端口空闲,那么监听udp端口的行为,应由多播占用
                udpListenerBusy = true;
            }
            smartLinkMult.startConfig();
        }
        if (configType.isSoftAp()) {
            // SoftAp发送pipe
            smartLinkSoftAp = SmartLinkFactory.getConfig(EnumConfigType.softAp, context, jsonData, smartLinkListener);
            smartLinkSoftAp.startConfig();

        }
        if (configType.isBluetooth()) {
            // 蓝牙发送pipe
            smartLinkBle = SmartLinkFactory.getConfig(EnumConfigType.bluetooth, context, jsonData, smartLinkListener);
            smartLinkBle.startConfig();
        }

        // 接受到配网发现成功的广播后，停止配网过程
        Logger.i("动态注册广播 订阅配网发现成功的事件");
        IntentFilter filter = new IntentFilter();
        filter.addAction(SmartLinkConstants.BROADCAST_DISCOVER);
        // The receiver is registered only once. Later calls reuse it, and their context is not
        // stored, so receiverContext stays the first caller's context until stopConfig() clears
        // the receiver.
        if (discoveryReceiver == null) {
            discoveryReceiver = new DiscoveryReceiver();
            receiverContext = context;
            context.registerReceiver(discoveryReceiver, filter);
        }
    }

    /**
     * 解析信息服务和控制服务的域名得到IP
     */
    public static void initDns() {
        // Resolves both addresses only while INFO_IP is empty. After the first run both are
        // cached, and CONTROL_IP is never resolved on its own.
        if (StringUtils.isEmpty(SmartLinkConstants.INFO_IP)) {
            SmartLinkConstants.INFO_IP = NetworkUtils.getDomainAddress(WifiUtil.getDomainName(InfoCloudConstants.INFO_URL));
            SmartLinkConstants.CONTROL_IP = NetworkUtils.getDomainAddress(WifiUtil.getDomainName(InfoCloudConstants.CONROL_URL));
        }
    }

    /**
     * 快连入口函数
     *
     * @param context         上下文
     * @param smartLinkListener 回调
     * @param jsonData        参数
     * @param configType      配网方式
     */
    public static void startConfig(final Context context, SmartLinkListener smartLinkListener, final JSONObject jsonData, ConfigType configType) {
        // 错误信息
        JSONObject err = new JSONObject();

        // 获得ssid和password
        final String ssid = jsonData.getString(EnumConfigKey.ssid.name());
        String password = jsonData.getString(EnumConfigKey.password.name());

        // 首先得连接到指定wifi上才可以快连
        Logger.i("先连到指定的WIFI上:" + ssid);
        boolean isConnected = false;
        // Makes up to three attempts. Each attempt that finds a different SSID calls changeToWifi
        // and then sleeps. The log counts attempts from 0. The check after the loop covers the
        // join started by the last attempt.
        for (int pos = 0; pos < 3; pos++) {
            isConnected = ssid.equals(NetworkUtils.getSSID());
            if (isConnected) {
                break;
            } else {
                Logger.i("第" + pos + "次尝试连接 :" + ssid);
                // 尝试连接到wifi
                WifiUtil.getInstance().changeToWifi(ssid, password);
                // 让线程挂起
                SystemUtils.sleep(10);
            }
        }
        // 最后一次尝试后再检查一次
        isConnected = ssid.equals(NetworkUtils.getSSID());

        // On failure the error is tagged with the getCode step and startConfig returns. The cloud
        // is not called and no pipe starts.
        if (!isConnected) {
            Logger.e("连到" + ssid + " 失败");
            err.put(EnumConfigKey.step.name(), EnumConfigStep.getCode.name());
            err.put(EnumConfigKey.msg.name(), "权限异常或账号错误无法连接到:" + ssid);

            smartLinkListener.onError(err);
            return;
        }

        // 首先连接到云,获得BindCode
        PrdDevicesV2Utils.getCode(jsonData.getString(EnumConfigKey.authorization.name()), new IHttpCallback() {
            // Here the step is put as the enum constant itself, while the early Wi-Fi failure
            // stores its name() string. The listener is told about the code before any pipe
            // starts.
            @Override
            public void success(JSONObject jsonObject) {
                JSONObject data = jsonObject.getJSONObject("data");
                jsonObject.put(EnumConfigKey.step.name(), EnumConfigStep.getCode);
                if (data != null) {
                    smartLinkListener.onGetCodeSuccess(jsonObject);

                    // 将data构造到json中
                    jsonData.put(EnumConfigKey.data.name(), data);
                    // 先暂停连接,后续连接设备多播IP
                    WifiUtil.getInstance().prepareConnectWifi(ssid);
                    // 组装pipe,准备发送包
                    startConfigPipe(context, smartLinkListener, jsonData, configType);

                } else {
                    // A cloud reply without "data" is passed to onError unchanged, apart from the
                    // step tag. No pipe is started.
                    smartLinkListener.onError(jsonObject);
                }
            }

            @Override
            public void error(JSONObject jsonObject) {
                jsonObject.put(EnumConfigKey.step.name(), EnumConfigStep.getCode);
                smartLinkListener.onError(jsonObject);
            }
        });
    }

    /**
     * 停掉固定的快连方式
     *
     * @param configType pipe
     */
    public static void stopConfig(ConfigType configType) {
        // Stops only the selected methods, then clears udpListenerBusy unconditionally. The next
        // startConfigPipe therefore hands the listener to broadcast or multicast again. Instances
        // are kept and the receiver stays registered.
        if (configType.isSoftAp()) {
            stopSoftAp();
        }
        if (configType.isMultibroad()) {
            stopMult();
        }
        if (configType.isBroadcast()) {
            stopBroad();
        }
        if (configType.isBluetooth()) {
            stopBluetooth();
        }
        udpListenerBusy = false;
    }

    /**
     * 停掉所有的快连方式
     */
    public static void stopConfig() {
        // Selects all four methods, then unregisters the receiver through the saved context. The
        // field is nulled so the next startConfigPipe registers a fresh receiver.
        stopConfig(new ConfigType(true, true, true, true));
        if (discoveryReceiver != null) {
            receiverContext.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
    }

    /**
     * 停掉蓝牙配网
     */
    private static void stopBluetooth() {
        // The null check covers a method that was never started. The stop helpers never clear
        // their field, so repeated stops call stopConfig again on the same instance.
        if (smartLinkBle != null) {
            smartLinkBle.stopConfig();
        }
    }

    /**
     * 停掉多播快连
     */
    private static void stopMult() {
        if (smartLinkMult != null) {
            smartLinkMult.stopConfig();
        }
    }

    /**
     * 停掉广播快连
     */
    private static void stopBroad() {
        if (smartLinkBroad != null) {
            smartLinkBroad.stopConfig();
        }
    }

    /**
     * 停掉soft ap
     */
    private static void stopSoftAp() {
        if (smartLinkSoftAp != null) {
            smartLinkSoftAp.stopConfig();
        }
    }

    /**
     * 蓝牙是否开启
     *
     * @return bool
     */
    public static boolean isBleOpen(Context context) {
        // Builds a new BlueToothConfig on each call only to query whether Bluetooth is on. The
        // static Bluetooth pipe is left untouched.
        BlueToothConfig btInstance = new BlueToothConfig(context);
        return btInstance.isOpen();
    }
}
