/*
 * A device reached over BLE that can be told to join Wi-Fi. Its status and Wi-Fi field updates are
 * observable streams, and the FIELD_ codes tag the Integer of each wifiChange pair.
 */
package com.cn.sylaren.app.bluetooth;

import android.util.Pair;

import rx.Observable;

public interface Device {
    enum BLEStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }

    int FIELD_IP = 1;
    int FIELD_SSID = 2;
    int FIELD_CONNECTED = 3;
    int FIELD_MAC = 4;

    String KEY_NAME = "deviceName";
    String KEY_ADDR = "macAddress";
    Observable<BLEStatus> getBLEStatus();
    Observable<Pair<Integer, String>> wifiChange();
    Observable<?> requestWifiConnect(String ssid, String password);
    void bleConnect();
    void bleDisconnect();
}
