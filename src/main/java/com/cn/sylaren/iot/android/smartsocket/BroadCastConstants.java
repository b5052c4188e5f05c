package com.cn.sylaren.iot.android.smartsocket;

/**
 * NettyService 与 socket 插件之间的广播及 TLS 证书设置
 */
public class BroadCastConstants {

    /** 服务发出的广播 action */
    public static final String ACTION_BROADCAST = "com.cn.sylaren.iot.android.smartsocket.RECEIVE";

    /** 广播内容所在的 extra,插件按此读取 */
    public static final String BROAD_KEY = "RECEIVE";

    /** 收发广播所需的权限 */
    public static final String PERMISSION = "com.cn.sylaren.iot.android.smartsocket.permission.RECEIVE";

    /** TLS 客户端证书库(Android 下为 assets 资源,其他系统为文件路径) */
    public static String CLIENT_CERT_FILE = "/assets/client.bks";

    /** TLS 信任证书库 */
    public static String CLIENT_CERT_TRUST = "/assets/trust.bks";

    /**
     * The store and key passwords are not final. A new value must be set before connect starts its
     * task, which reads them once.
     */
    public static String CLIENT_STORE_PASS = "CHANGE_ME_STORE_PASS";

    /**
     * Password for the private key inside CLIENT_CERT_FILE.
     */
    public static String CLIENT_KEY_PASS = "CHANGE_ME_KEY_PASS";
}
