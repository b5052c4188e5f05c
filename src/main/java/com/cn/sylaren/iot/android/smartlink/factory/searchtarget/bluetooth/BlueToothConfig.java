/*
 * Finds and provisions a module over BLE. startConfig runs scanBle on one worker thread, which
 * scans in low-latency mode for up to two minutes inside its own Looper. The first result whose
 * name starts with the module prefix stops the scan and records moduleMacAddress and
 * bluetoothName. It then broadcasts so other config methods stop, reports discovery and calls
 * connectGateway. connectGateway opens a BleDevice, tracks its status and feeds received bytes to
 * analysisModuleData; a parsed result is written back to the module, then homeWifiAndBind runs and
 * BLE is closed. isConnect separately looks for a connected classic-profile device with a given
 * name.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.EnumBleStatus;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.factory.searchtarget.BaseSearchTargetConfig;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.whrsocket.WhrCallbackContext;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public
class BlueToothConfig extends BaseSearchTargetConfig {

    static final String TAG = BlueToothConfig.class.getSimpleName();

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set in scanBle when scanning starts; it stays null if Bluetooth was off, which is why
     * stopConfig checks it.
     */
    private BluetoothLeScanner scanner;

    /**
     * 蓝牙搜索时间限制，单位秒
     */
    private static final long LIMIT_SECOND = 2 * 60;

    public BlueToothConfig(Context context) {
        super(context);
    }

    /**
     * Previous status seen by connectGateway's subscriber, used to tell a failed attempt
     * (CONNECTING then DISCONNECTED) apart from other transitions.
     */
    private EnumBleStatus enumBleStatusLast = EnumBleStatus.DISCONNECTED;

    /**
     * Used by startScan and by every stopScan call; stopScan has to receive this same instance to
     * end the scan.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // discoveryLoop is cleared on the first match, so results delivered after that are
            // dropped and connectGateway is not run again for them.
            if (!discoveryLoop) {
                Logger.v(TAG + " 蓝牙已经被通知停止配网");
                return;
            }
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Devices with no advertised name cannot be matched by prefix and are skipped.
            if (device == null || device.getName() == null) {
                return;
            }
            //模块名字以 WHR_BLE_01 开头
            String bleName = device.getName();
            if (bleName.startsWith(SmartLinkConstants.FIX_BLUETOOTH_NAME)) {
                moduleMacAddress = device.getAddress();
                bluetoothName = device.getName();
                // Cleared before stopScan, so any result already in flight is ignored by the check
                // above.
                discoveryLoop = false;
                scanner.stopScan(scanCallback);

                // categoryId is what follows the module prefix in the name
                String categoryId = device.getName().replace(SmartLinkConstants.FIX_BLUETOOTH_NAME + "_", "");
                // The report carries the step, MAC, name, config type and the categoryId derived
                // above; for example, a name "WHR_BLE_01_A3" gives "A3".
                JSONObject discovery = new JSONObject();
                discovery.put(EnumConfigKey.step.name(), EnumConfigStep.discovery);
                discovery.put(EnumConfigKey.macAddress.name(), device.getAddress());
                discovery.put("name", device.getName());
                discovery.put(EnumConfigKey.configType.name(), EnumConfigType.bluetooth);
                discovery.put("categoryId", categoryId);

                //广播通知其他配网方式停止
                Intent intent = new Intent(SmartLinkConstants.BROADCAST_DISCOVER);
                String sender = BlueToothConfig.class.getSimpleName();
                Logger.i(TAG + " 广播通知其它配网方式停止，本配网方式是" + sender);
                intent.putExtra(SmartLinkConstants.BROADCAST_DISCOVER_KEY, sender);
                // Sent before onDiscoverySuccess and connectGateway, so other config methods are
                // told to stop before the BLE connection starts.
                context.sendBroadcast(intent);

                smartLinkListener.onDiscoverySuccess(discovery);
                connectGateway();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Logger.i(TAG + " onBatchScanResults");
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.e(TAG + " 错误代码:" + errorCode);
            super.onScanFailed(errorCode);

            // A failed scan only reports an error here; the worker thread's Looper keeps running
            // until the two-minute timer quits it.
            JSONObject result = new JSONObject();
            result.put(EnumConfigKey.step.name(), EnumConfigStep.discovery);
            result.put(EnumConfigKey.msg.name(), "请重新启动蓝牙再重试，仍然失败需要卸载APP重新安装。");
            smartLinkListener.onError(result);
        }
    };

    @Override
    public void startConfig() {
        wifiConfigLoop = true;
        // One-thread pool with a 50-slot queue; scanBle blocks in Looper.loop for up to two
        // minutes, so it has to run off the caller's thread.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1,
                1,
                5,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(50),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
        executor.execute(this::scanBle);
        // The worker thread ends once scanBle returns.
        executor.shutdown();
        super.startConfig();
    }

    /**
     * Caches the adapter as a side effect, so isConnect can use it afterwards; returns false when
     * the manager or adapter is missing.
     */
    public boolean isOpen() {
        BluetoothManager bluetoothManager =
            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    @Override
    public void stopConfig() {
        Logger.v(TAG + "调用停止的函数: BlueToothConfig");
        super.stopConfig();
        // scanner is null when scanBle never reached scanning, for example with Bluetooth off.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    @Override
    public void connectGateway() {
        // A new BleDevice is made on each call. bleConnect only starts an asynchronous service
        // bind, and the receive and status listeners are attached after it.
        IBleDevice bleDevice = new BleDevice(context, moduleMacAddress);
        bleDevice.bleConnect();
        setReceiveListener(bleDevice);

        CompositeSubscription subscription = new CompositeSubscription();
        // getBleStatus first delivers the current status, CONNECTING after bleConnect, then each
        // transition; CONNECTED sends a second discovery report with configType bluetooth.
        Subscription statusSubscription = bleDevice.getBleStatus().subscribe(new Action1<EnumBleStatus>() {
            @Override
            public void call(EnumBleStatus bleStatus) {
                if (bleStatus == EnumBleStatus.CONNECTING) {
                    Logger.v(TAG + " 正在连接设备 mLastStatus: " + enumBleStatusLast + " bleStatus: " + bleStatus);
                } else if (enumBleStatusLast == EnumBleStatus.CONNECTING
                    && bleStatus == EnumBleStatus.DISCONNECTED) {
                    Logger.v(TAG + " 蓝牙连接失败，可能调用了disconnect函数 mLastStatus: " + enumBleStatusLast + " bleStatus: " + bleStatus);
                } else if (bleStatus == EnumBleStatus.CONNECTED) {
                    Logger.v(TAG + " 建立蓝牙连接，接下来收发数据 mLastStatus: " + enumBleStatusLast + " bleStatus: " + bleStatus);
                    JSONObject result = generateResult("发现设备", EnumConfigStep.discovery);
                    result.put(EnumConfigKey.configType.toString(), EnumConfigType.bluetooth);
                    smartLinkListener.onDiscoverySuccess(result);
                }
                // Updated after every event, so the next event is compared against this one.
                enumBleStatusLast = bleStatus;
            }
        });
        subscription.add(statusSubscription);
    }

    private void setReceiveListener(final IBleDevice bleDevice) {
        Observable<byte[]> observable = bleDevice.subscribeSubjects();
        CompositeSubscription subscription = new CompositeSubscription();
        subscription.add(observable.subscribe(new Action1<byte[]>() {
            @Override
            public void call(byte[] data) {

                //开始组包
                final PrdDevices devices = analysisModuleData(true, data, bluetoothName, EnumConfigType.bluetooth);
                //组包中
                if (devices == null) {
                    Logger.i(TAG + " 可能在进行分包处理，本次解析结果为空，原始数据包:" + HexUtils.bytesToHexString(data));
                    return;
                }

                //把配网结果发消息发送给模块
                final byte[] value = devices.getData();
                Logger.i(TAG + " 准备发给模块的数据加密后:" + HexUtils.bytesToHexString(value));

                // write completes only after the service reports the whole queue sent. onCompleted
                // then starts home Wi-Fi and binding before closing BLE, and onError also closes
                // BLE.
                bleDevice.write(value).subscribe(new Observer<byte[]>() {
                    @Override
                    public void onCompleted() {
                        //执行到这个方法，说明全部数据已经发送成功
                        Logger.i(TAG + " onComplete,准备连接家庭路由器,停止蓝牙连接");
                        homeWifiAndBind(devices);
                        bleDevice.bleDisconnect();
                    }

                    @Override
                    public void onError(Throwable e) {
                        bleDevice.bleDisconnect();
                        Logger.e(TAG + " " + Objects.requireNonNull(e.getLocalizedMessage()));
                    }

                    @Override
                    public void onNext(byte[] response) {
                        Logger.i(TAG + " onNext:" + HexUtils.bytesToHexString(response));
                    }
                });
            }
        }));
    }

    /**
     * Makes the executor thread a Looper thread so the Handler timeout can fire there, and returns
     * only after the timer quits that loop.
     */
    private void scanBle() {
        BluetoothManager bluetoothManager =
            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        // With no adapter, or with Bluetooth off, nothing is scanned; the method only logs and
        // returns.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Logger.i(TAG + " Start BLE Service");
        } else {

            scanner = bluetoothAdapter.getBluetoothLeScanner();
            Logger.i(TAG + " 开始扫描蓝牙");
            List<ScanFilter> bleScanFilters = new ArrayList<>();
            bleScanFilters.add(new ScanFilter.Builder().setDeviceName(SmartLinkConstants.FIX_BLUETOOTH_NAME).build());
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(bleScanFilters, settings, scanCallback);
            // Looper.prepare has to come before new Handler(), because this worker thread has no
            // Looper of its own.
            Looper.prepare();
            //开2分钟的定时器，过了2分钟还没搜索到，自动停止搜索
            Handler handler = new Handler();
            // The timer fires after 120 × 1000 = 120000 ms even when a module was already found,
            // because a match stops the scan but does not quit the loop.
            handler.postDelayed(() -> {
                scanner.stopScan(scanCallback);
                Looper.myLooper().quit();
            }, LIMIT_SECOND * 1000);
            // Blocks until the timer calls quit, keeping the worker thread busy for the full two
            // minutes.
            Looper.loop();
        }
    }

    public void isConnect(final String bluetoothName, final WhrCallbackContext callback) {
        // bluetoothAdapter is set only by isOpen or scanBle, so one of them must have run first.
        if (bluetoothAdapter == null) {
            Logger.e(TAG + " PLEASE call scanBle() method first");
            return;
        }
        int retValue;
        int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);

        // Profiles are checked in the order A2DP, headset, health; only the first connected one is
        // queried, and the others are ignored.
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            retValue = BluetoothProfile.A2DP;
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            retValue = BluetoothProfile.HEADSET;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            retValue = BluetoothProfile.HEALTH;
        } else {
            retValue = -1;
        }
        if (retValue != -1) {
            // The proxy is delivered asynchronously, so the callback's result comes from
            // onServiceConnected, not from this call.
            bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                    callback.error("close");
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                    if (mDevices == null || mDevices.size() <= 0) {
                        Logger.i(TAG + " mDevices is null");
                        callback.error("error");
                    } else {
                        for (BluetoothDevice device : mDevices) {
                            Logger.i(TAG + " device name: " + device.getName());
                            // Names are compared case-insensitively; the first match returns its
                            // address, and if none matches the callback gets "no" after the loop.
                            if (device.getName() != null && device.getName().equalsIgnoreCase(bluetoothName)) {
                                callback.success(device.getAddress());
                                return;
                            }
                        }
                        callback.error("no");
                    }

                }

            }, retValue);
        } else {
            // No profile is connected, so "error" is reported without asking for a proxy.
            callback.error("error");
        }
    }
}
