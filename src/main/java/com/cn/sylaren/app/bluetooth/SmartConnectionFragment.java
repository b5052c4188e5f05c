/*
 * Turns Wi-Fi field updates from a BLE device into a JSON report of its IP and MAC for a caller's
 * callback. init must run first: it stores the device and subscribes to wifiChange.
 * requestWifiConnect then stores the callback and sends the credentials. IP and MAC arrive as
 * separate pairs, and success is reported whenever one arrives while the other is already set. MAC
 * values arrive as encrypted hex and are decrypted before use.
 */
package com.cn.sylaren.app.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.app.bluetooth.pref.SmartConnectionAp;
import com.cn.sylaren.app.smartlink.gmt.DeviceInfo;
import com.orhanobut.logger.Logger;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

public class SmartConnectionFragment {
    private final String TAG = SmartConnectionFragment.class.getSimpleName();
    private CompositeSubscription mSubscription = new CompositeSubscription();
    private Device mDevice;
    private WhrCallbackContext callback;
    private DeviceInfo deviceinfo = new DeviceInfo();

    /**
     * The later status subscription only logs a warning for states other than CONNECTED and,
     * unlike the wifiChange one, is not added to mSubscription.
     */
    public void init(Device device) {
        this.mDevice = device;
        mSubscription.add(
                mDevice.wifiChange()
                        .subscribe(
                                pair -> {
                                    Logger.d("received data: [" + pair.first + "," + pair.second + "]");
                                    // Codes other than the four FIELD_ values are only logged as
                                    // errors.
                                    switch (pair.first) {
                                        case Device.FIELD_IP:
                                            Logger.i(pair.second);
                                            deviceinfo.setIp(pair.second);
                                            if (deviceinfo.getMac() != null) {
                                                callback.success(JSONObject.toJSONString(deviceinfo));
                                            }
                                            break;
                                        case Device.FIELD_SSID:
                                            Logger.i(pair.second);
                                            break;
                                        case Device.FIELD_CONNECTED:
                                            Logger.i(pair.second);
                                            break;
                                        case Device.FIELD_MAC:
                                            Logger.i("input string="+pair.second);
                                            String decrpt = decrypt(pair.second);
                                            Logger.i("decrpt:"+decrpt);
                                            if (decrpt == null) {
                                                callback.error("decrypt mac error");
                                                break;
                                            }
                                            // The first 12 hex characters, which are the first six
                                            // decrypted bytes, form the MAC; for example,
                                            // "a1b2c3d4e5f6…" gives "a1b2c3d4e5f6". An all-zero
                                            // MAC is treated as not yet known, so it is neither
                                            // stored nor reported.
                                            String mac = decrpt.substring(0, 12);
                                            if (mac == null || mac.equals("000000000000")) {
                                                break;
                                            }
                                            deviceinfo.setMac(mac);
                                            if (deviceinfo.getIp() != null) {
                                                callback.success(JSONObject.toJSONString(deviceinfo));
                                            }
                                            break;
                                        default:
                                            Logger.e("蓝牙配网出现未知pair值");
                                            break;
                                    }
                                })
        );
        mDevice.getBLEStatus()
                .subscribe(bleStatus -> {
                    if (bleStatus != Device.BLEStatus.CONNECTED) {
                        Logger.w("bleStatus != Device.BLEStatus.CONNECTED");
                    }
                });
    }

    /**
     * Converts the hex text to bytes, AES-decrypts them with two fixed string arguments and
     * returns the result as hex again; a null result is reported by the FIELD_MAC branch.
     */
    private String decrypt(String src) {
        byte[] bytes = WhrEncryptUtils.hexStringToBytes(src);
        byte[] mac = AesUtils.aes_decrypt(bytes, "192.168.1.1*****", "192.168.1.1*****");
        return WhrEncryptUtils.bytesToHexString(mac);
    }

    /**
     * Null ssid or password returns before the callback is stored, so the caller never hears back.
     * Items on the returned stream are only logged, and only an error reaches the callback;
     * success comes through the wifiChange handling set up in init.
     */
    void requestWifiConnect(WhrCallbackContext callback, String ssid, String password) {
        if (null == ssid || null == password) {
            Logger.i("SSID OR PASSWORD is null");
            return;
        }
        this.callback = callback;
        SmartConnectionAp.getInstance().setSsid(ssid);
        mDevice.requestWifiConnect(ssid, password)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        Logger.i("onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(TAG, e.getMessage());
                        callback.error("request wifi connect error");
                    }

                    @Override
                    public void onNext(Object o) {
                        Logger.v("onNext call");
                    }
                });
    }
}
