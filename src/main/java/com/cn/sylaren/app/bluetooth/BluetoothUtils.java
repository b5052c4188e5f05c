/*
 * Finds, checks and connects to a named Bluetooth device, reporting each outcome through a
 * WhrCallbackContext. findWhrBluetooth stores the target name and callback. scanBle then either
 * asks the user to turn Bluetooth on or starts an LE scan; scanCallback ends the scan on the first
 * name match, and a delayed task reports "no" after eight seconds. isConnect looks for a device
 * already connected under a classic profile and needs an earlier scanBle to have set the adapter.
 * connect follows a device's BLE status and, once it is connected, hands the device to a
 * SmartConnectionFragment to send Wi-Fi credentials.
 */
package com.cn.sylaren.app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cn.ralrivia.commonutils.SystemUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.util.ArrayList;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

public class BluetoothUtils {
    private static String TAG = BluetoothUtils.class.getSimpleName();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private static Handler handler;
    /**
     * Each named scan result is appended as its address followed directly by its name, with no
     * separator.
     */
    private List<String> data;
    private String bluetoothName;
    private WhrCallbackContext callback;
    private BluetoothLeScanner scanner;
    private Device mDevice;
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    private static BluetoothUtils instance;
    /**
     * Previous status seen by connect; starting at DISCONNECTED means a first DISCONNECTED event
     * is not counted as a failed attempt.
     */
    private Device.BLEStatus mLastStatus = Device.BLEStatus.DISCONNECTED;
    private BluetoothUtils(Context context) {
        this.context = context;
        data = new ArrayList<String>();
    }

    /**
     * The context from the first call is kept for all later calls. The handler is built on the
     * calling thread, preparing a Looper there if none exists, so scan timeouts are posted to that
     * thread's queue.
     */
    public static BluetoothUtils getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothUtils(context);
            if(Looper.myLooper() == null){
                Looper.prepare();
            }
            handler = new Handler();
        }
        return instance;
    }

    private void scanBle() {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();//Get the Bluetooth Adapter
            // When the adapter is missing or off, only an enable request is started, which needs
            // context to be an Activity; no scan or timeout follows, so the callback hears nothing
            // from this call.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Log.i(TAG, "Start BLE Service");
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) context).startActivityForResult(enableIntent, 1);
            } else {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                scanner.startScan(scanCallback);
                // stop the scan after 8 seconds; the wanted device was not seen
                handler.postDelayed(() -> {
                        // This runs only if scanCallback has not matched first, because a match
                        // removes every pending handler task.
                        scanner.stopScan(scanCallback);
                        callback.error("no");
                }, 8*1000);
            }
        }
    }

    public void findWhrBluetooth(String bluetoothName, WhrCallbackContext callback) {
        this.callback = callback;
        this.bluetoothName = bluetoothName;
        scanBle();
    }

    /**
     * Checks A2DP, then HEADSET, then HEALTH, and searches only the first one that is connected;
     * for example, with headset and health both connected, only headset devices are searched. It
     * reports "error" when no profile is connected or the list is empty, the address on a
     * case-insensitive name match, "no" when nothing matches and "close" if the proxy disconnects.
     * Nothing is reported when the adapter is null.
     */
    public void isConnect(String bluetoothName, WhrCallbackContext callback) {
        if (bluetoothAdapter == null) {
            Log.e(TAG, "PLEASE call scanBle() method first");
            return;
        }

        int result = -1;
        int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            result = BluetoothProfile.A2DP;
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            result = BluetoothProfile.HEADSET;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            result = BluetoothProfile.HEALTH;
        }
        if (result == -1) {
            callback.error("error");
            return;
        }
        // The proxy arrives asynchronously in the listener, so every answer after this point comes
        // from there.
        bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                List<BluetoothDevice> mDevices = bluetoothProfile.getConnectedDevices();
                if (null != mDevices && mDevices.size() > 0) {
                    for (BluetoothDevice device : mDevices) {
                        Log.i(TAG, "device name: " + device.getName());
                        // Unnamed devices can never match and are skipped.
                        if (null == device.getName()) {
                            continue;
                        }
                        if (device.getName().equalsIgnoreCase(bluetoothName)) {
                            callback.success(device.getAddress());
                            return;
                        }
                    }
                    callback.error("no");
                    return;
                }
                Log.i(TAG, "mDevices is null");
                callback.error("error");
            }

            @Override
            public void onServiceDisconnected(int profile) {
                callback.error("close");
            }
        }, result);
    }

    /**
     * Names are compared ignoring case, so a target "ABC" matches a device named "abc". On a
     * match, the timeout is removed before the scan stops and the address is sent.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (device != null && device.getName() != null) {
                data.add(device.getAddress() + device.getName());
                Log.i(TAG, "ScanBleDevice deviceName=" + device.getName());
                if(bluetoothName.equalsIgnoreCase(device.getName())) {
                    handler.removeCallbacksAndMessages(null);
                    scanner.stopScan(scanCallback);
                    callback.success(device.getAddress());
                    return;
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // The error code is not passed on; the caller gets an empty message.
            callback.error("");
        }
    };

    /**
     * ssid and password are used only after the status reaches CONNECTED. Each call replaces
     * mDevice and adds another subscription to mSubscriptions, while mLastStatus is shared across
     * calls.
     */
    public void connect(String mac, WhrCallbackContext callback, String ssid, String password) {
        mDevice = DeviceFactory.createDevice(context, mac);
        mDevice.bleConnect();
        mSubscriptions.add(
                mDevice.getBLEStatus()
                        .subscribe(bleStatus -> {
                            Log.d(TAG, "mLastStatus: " + mLastStatus + " bleStatus: " + bleStatus);

                            // Only a move from CONNECTING to DISCONNECTED counts as a failed
                            // connection; DISCONNECTED after any other state is ignored.
                            if ((mLastStatus == Device.BLEStatus.CONNECTING) && (bleStatus == Device.BLEStatus.DISCONNECTED)) {
                                Log.i(TAG, "(mLastStatus == Device.BLEStatus.CONNECTING) && (bleStatus == Device.BLEStatus.DISCONNECTED)");
                                callback.error("connect_fail");
                            }else if(bleStatus == Device.BLEStatus.CONNECTING){
                                Log.i(TAG, "bleStatus == Device.BLEStatus.CONNECTING");
                            } else if(bleStatus == Device.BLEStatus.CONNECTED){
                                Log.i(TAG, "bleStatus == Device.BLEStatus.CONNECTED prepare send ssid and password");
                                // Every CONNECTED event creates a new SmartConnectionFragment,
                                // which subscribes to the device again and sends the credentials
                                // again.
                                SystemUtils.sleep(1);
                                SmartConnectionFragment smartConnectionFragment = new SmartConnectionFragment();
                                smartConnectionFragment.init(mDevice);
                                smartConnectionFragment.requestWifiConnect(callback, ssid, password);
                            }
                            // Updated after the checks so the comparison above always sees the
                            // status that came before.
                            mLastStatus = bleStatus;
                        })
        );
    }

    /**
     * Needs scanner from an earlier scan and reports success without checking anything.
     */
    public void stopScanBle(WhrCallbackContext callback) {
        scanner.stopScan(scanCallback);
        callback.success("stop scanble success");
    }
}
