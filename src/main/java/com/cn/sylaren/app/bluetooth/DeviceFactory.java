/*
 * Creates every Device as a BLEDevice for the given address.
 */
package com.cn.sylaren.app.bluetooth;

import android.content.Context;

class DeviceFactory {
    private DeviceFactory() {}

    static Device createDevice(Context context, String addr) {
        return new BLEDevice(context, addr);
    }

}
