/*
 * Fixed ports, plus the two one-byte command codes that SystemUtils.getUpCmd chooses between by
 * app name.
 */
package com.cn.sylaren.app.utils;

public class SmartLinkConstants {
    public static final int FIX_AP_TCP_PORT=8200;
    public static final int LOCAL_LISTENER_PORT=65534;

    public static final byte FROM_DEVICE_FOR_GOME=0x32;
    public static final byte FROM_DEVICE_V1_PUBLISH=0x30;

    final static String GOME_APP_NAME="国美云智";
}
