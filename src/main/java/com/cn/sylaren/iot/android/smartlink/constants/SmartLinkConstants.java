/*
 * Holds shared provisioning settings as statics. The four interval values are not final, so any
 * code can change them at runtime, and no unit is stated here. The ports, the fixed access-point
 * name prefix and Bluetooth name, the 235-byte Bluetooth send unit and the discovery action and
 * extra key are final. The broadcast receive port and the multicast send port are both 9876, and
 * the local port is 65534.
 */
package com.cn.sylaren.iot.android.smartlink.constants;

public class SmartLinkConstants {


    /**
     * INFO_IP and CONTROL_IP start as null and hold nothing until some code assigns them.
     */
    public static String INFO_IP;

    public static String CONTROL_IP;

    /**
     * 设置循环发送广播的间隔
     */
    public static long broadcastDataInterval = 13;

    /**
     * 设置组播的间隔
     */
    public static long boradGroupInterval = 34;

    /**
     * 设置组播配置组播的间隔
     */
    public static long multicastInterval = 1;

    /**
     * 设置组播通道配置的间隔
     */
    public static long boardGuidInterval = 2;

    /**
     * 本机发送或监听 broadcast 的端口
     */
    public static final int LOCAL_UDP_PORT = 65534;

    /**
     * 接收 broadcast 的端口
     */
    public static final int BROADCAST_UDP_PORT = 9876;

    /**
     * 发送 multicast 的端口
     */
    public static final int MULTICAST_PORT = 9876;

    /**
     * 模组的固定TCP端口
     */
    public static final int FIX_MODULE_TCP_PORT = 8200;

    /**
     * 固定的ap名字的开始字样
     */
    public static final String FIX_SOFTAP_NAME = "WHR_AP";

    /**
     * 固定的蓝牙名字
     */
    public static final String FIX_BLUETOOTH_NAME = "WHR_BLE_01";

    /**
     * 蓝牙一次发送数据单元的大小
     */
    public static final int PACKAGE_BLUETOOTH_SIZE = 235;

    /**
     * 国美app名字
     */
    public static final String GOME_APP_NAME = "国美云智";

    /**
     * 获取一次发现，用的接收发现广播的 Action
     */
    public static final String BROADCAST_DISCOVER = "com.cn.sylaren.iot.android.smartlink.discover";

    /**
     * 获取一次发现，用的接收发现广播的 key
     */
    public static final String BROADCAST_DISCOVER_KEY = "sender";

}
