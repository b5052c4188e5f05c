/*
 * Holds the protocol's one-byte frame type markers and return-state codes, the fixed AES key and
 * iv read by WhrEncryptUtils, and settings loaded from config.properties. A static initializer
 * runs once, on first use of the class: it detects the OS, works out the run directory by trimming
 * URL prefixes and anything from a jar path onward, and loads config.properties from that
 * directory. It then fills the public static settings from the loaded properties, using defaults
 * for missing keys. IO errors while loading are only logged, so the settings then keep their
 * defaults, and infoServerUrl and CERTIFICATE_PATH stay null.
 */
package com.cn.ralrivia.commonutils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrPublicConstants {

    private final static Logger log = LoggerFactory.getLogger(WhrPublicConstants.class);

    public enum WhrProtocalType {
        Mac, //用mac地址发送的数据
        UserId, //用用户id发送的数据
        UserId2// 用用户id发送的数据
    }

    /**
     * Each mode wraps the same ASCII byte as a FROM_* marker below: DEVICE '0', MOBILEV1 '1', GOME
     * '2', WECHAT '3' and MOBILEV2 '9'.
     */
    public enum DEVICE_MODE {
        DEVICE((byte) '0'),
        MOBILEV1((byte) '1'),
        GOME((byte) '2'),
        WECHAT((byte) '3'),
        MOBILEV2((byte) '9');

        private DEVICE_MODE(byte mode) {
            this.value = mode;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Set once in the constructor and only read through getValue.
         */
        private byte value;
    }


    public enum DEVICE_BINDMODE {
        NOT_BIND,
        BINDED,
        UNBINDED,
        AP_WAITING_MOBILE_VERIFY
    }

    public enum RETURN_STATE {
        OFFLINE,
        RELOGIN,
        HEARTBEAT,
        WIFI_VERSION,
        UPGRADE_STATE,
        PCB_VERSION,
        DISPLAY_UPGRADE_STATE,
        CONTROL_UPGRADE_STATE,
        UNBIND,
        MACHINE_STATE
    }

    /** 从设备端上报的情况 */
    //导线，用于实例化设备，或者下发命令，重要！。-----v1
    @Deprecated
    public static final byte FROM_DEVICE_V1_PUBLISH = (byte) '0';
    //moblie 端，约定好的版本v1---已经弃用
    @Deprecated
    public static final byte FROM_APP_V1 = (byte) '1';
    //转化为与GOME央厨的交互。
    @Deprecated
    public static final byte FROM_DEVICE_FOR_GOME = (byte) '2';
    //转为与微信公众号的交互
    @Deprecated
    public static final byte FROM_DEVICE_FOR_WEIXIN = (byte) '3';
    //用于中间层的交互v2 (用deviceId,落地的设备id代表)
    @Deprecated
    public static final byte FROM_APP_V2_SUBSCRIBE = (byte) '9';
    //用于老版本的交互，用USERID代表
    public static final byte FROM_INFO_TO_APP_BY_USERID_OBSOLETE = (byte) '4';
    //旧的scan2bind中遗留的东西, 用用户id代表的字节
    public static final byte FROM_APP_TO_INFO_BY_USERID_OBSOLETE = (byte) '5';
    // 解绑设备
    public static final byte UNBIND_DEVICE = (byte) 'Q';
    // 用deviceid代表，这是新版本中用的标识
    public static final byte FROM_INFO_TO_APP_BY_DEVICEID = (byte) '6';
    // 用于info服务器内中转命令，例如离线信息。（用unifiedClientId代表）
    public static final byte FROM_ALI_BANLANCE = (byte) '/';
    public static final byte BLANK_CHANNEL = (byte) '.';

    /** 从backend端返回的数据的状态 */
    public static final byte RETURN_STATE_OFFLINE = (byte) 'F';
    public static final byte RETURN_STATE_RELOGIN = (byte) 'G';
    public static final byte RETURN_STATE_HEARTBEAT = (byte) 'H';
    public static final byte RETURN_STATE_WIFI_VERSION = (byte) 'R';
    public static final byte RETURN_STATE_UPGRADE_STATE = (byte) 'S';
    public static final byte RETURN_STATE_DISPLAY_UPGRADE_STATE = (byte) 'T';
    public static final byte RETURN_STATE_CONTROL_UPGRADE_STATE = (byte) 'U';
    public static final byte RETURN_STATE_PCB_VERSION = (byte) 'T';
    /**
     * These one-character strings hold the same letters as RETURN_STATE_HEARTBEAT, OFFLINE and
     * RELOGIN, and they are not final, so other code can reassign them.
     */
    public static String tHeartbeatReqMsg = "H";
    public static String tHeartbeatResMsg = "H";
    public static String tOfflineMsg = "F";
    public static String tReloginMsg = "G";

    /** 配置文件 */
    public static Properties properties = new Properties();

    // AES 固定密钥与向量
    public static String key = "<AES_KEY_16BYTE>";
    /**
     * key and iv are mutable statics read by wrapperEncrypt and wrapperDecrypt on every call, so
     * changing either affects all later calls.
     */
    public static String iv = "<AES_IV__16BYTE>";
    public static String OS;
    /**
     * The directory config.properties is read from, set by the static initializer.
     */
    public static String RUN_PATH;
    @Deprecated
    public static String testIp;
    @Deprecated
    public static String zk_host;
    @Deprecated
    public static String zk_path;
    public static String SEND_DATALINES_URL;
    @Deprecated
    public static String infoServerUrl;
    public static String CERTIFICATE_PATH;

    static {
        EnumPlatform os = SystemUtils.detectOs();
        InputStream in = null;
        try {
            OS = os.toString();
            if (log.isDebugEnabled())
                log.debug("Current OS is:" + OS);
            String os_run_path;
            // On Android the config is read as a class resource under "/assets" rather than from
            // the file system.
            if (os.equals(EnumPlatform.Android)) {
                os_run_path = "/assets";
            } else {
                // The class loader's root is used as the run path, with the working directory from
                // user.dir as the fallback when there is none.
                URL url = Thread.currentThread().getContextClassLoader()
                        .getResource("./");
                // 根据获取到的目录地址，转换成标准路径字符串，空格问题已解决
                if (url == null) {
                    os_run_path = System.getProperty("user.dir");
                } else {
                    os_run_path = url.getPath();
                }
                // On Windows the URL prefixes and the slashes at both ends are removed, so
                // "/C:/app/" becomes "C:/app".
                if (os.equals(EnumPlatform.Windows)) {
                    os_run_path = os_run_path.replace("%20", " ");
                    os_run_path = os_run_path.replace("file://", "");
                    os_run_path = os_run_path.replace("file:/", "");
                    os_run_path = os_run_path.replace("file:\\", "");
                    if (os_run_path.startsWith("/"))
                        os_run_path = os_run_path.substring(1);
                    if (os_run_path.endsWith("/"))
                        os_run_path = os_run_path.substring(0, os_run_path.length() - 1);
                }else{ //not windows
                    // Elsewhere the leading slash is kept: "file:/opt/app.jar!/" becomes
                    // "/opt/app.jar!/".
                    os_run_path = os_run_path.replace("%20", " ");
                    os_run_path = os_run_path.replace("file://", "/");
                    os_run_path = os_run_path.replace("file:/", "/");
                    os_run_path = os_run_path.replace("file:\\", "\\");
                }
            }
            // 取出jar包所在的目录
            int pos = os_run_path.indexOf(".jar!/");
            // For "/opt/svc/app.jar!/" the cut at pos + 4 gives "/opt/svc/app.jar", and the last
            // '/' leaves "/opt/svc".
            if (pos > 0) {
                String dir_path = os_run_path.substring(0, pos + 4);
                RUN_PATH = dir_path.substring(0, dir_path.lastIndexOf('/'));
            } else
                RUN_PATH = os_run_path;

            if (log.isDebugEnabled())
                log.debug("current jar execute directory is : " + RUN_PATH);
            String file_path = RUN_PATH + File.separator + "config.properties";
            // A fresh Properties replaces the field before loading, so nothing from an earlier
            // instance remains.
            properties = new Properties();
            // Android 系统从资源中读取
            if (EnumPlatform.Android.equals(os))
                in = WhrPublicConstants.class.getResourceAsStream(file_path);
            else
                // 非 Android 系统
                in = Files.newInputStream(Paths.get(file_path));
            properties.load(in);
        } catch (FileNotFoundException e) {
            // Both catch branches only log, and the static block carries on so that the defaults
            // below are applied.
            if (log.isErrorEnabled())
                log.error("can't find config.properties:" + e.toString());
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("load config.properties IO error:" + e.toString());
            }
        } finally {
            // The stream is closed whether or not loading succeeded; an error on close is logged
            // as well.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("load config.properties IO error:" + e.toString());
                    }
                }
            }
        }
        // Each default applies when the key is missing or loading failed, and infoServerUrl and
        // CERTIFICATE_PATH have no default, so they are null then.
        testIp = properties.getProperty("testIp", "trustIpListIsEmpty");
        zk_host = properties.getProperty("zk_host", "203.0.113.10:2181");
        zk_path = properties.getProperty("zk_path", "/whr-control-v2");
        SEND_DATALINES_URL = properties.getProperty("SEND_DATALINES_URL", "127.0.0.1");
        infoServerUrl = properties.getProperty("infoServerUrl");
        if (log.isDebugEnabled()) {
            // The local IP is looked up only when debug logging is on.
            log.debug("LOCAL IP ADDRESS:" + NetworkUtils.getLocalIp());
        }
        CERTIFICATE_PATH = properties.getProperty("CERTIFICATE_PATH");
    }
}
