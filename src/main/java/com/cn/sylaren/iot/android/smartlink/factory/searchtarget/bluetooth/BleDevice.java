/*
 * Wraps one BLE connection to a module through BlueToothService. bleConnect binds the service, and
 * the binding callback starts the link and registers an IBleChange listener. That listener turns
 * service events into status changes and received data. Status changes go out through a
 * PublishSubject that getBleStatus fronts with the current value, and incoming bytes go through
 * publishSubjectReceiveBleData. write splits a payload into packets and queues them on the
 * service, then completes its subscriber when the service reports the send finished. write uses
 * bluetoothService directly, so the service must already be bound.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cn.sylaren.iot.android.smartlink.constants.EnumBleStatus;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.orhanobut.logger.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * @description : 单个蓝牙设备，每次配网，new一个蓝牙实例
 */
class BleDevice implements IBleDevice {

    private static final String TAG = BleDevice.class.getSimpleName();

    /**
     * Emits only real transitions, as filtered by bleStatusChange, and keeps no last value, so
     * getBleStatus supplies the current status itself.
     */
    private final PublishSubject<EnumBleStatus> publishSubBleStatus = PublishSubject.create();

    /**
     * Fed from the service's dataAvailable callback, which never passes on null or empty arrays;
     * callers reach it through subscribeSubjects.
     */
    public PublishSubject<byte[]> publishSubjectReceiveBleData = PublishSubject.create();

    private final Context context;

    /**
     * Set when the service binding connects and cleared by bleDisconnect or onServiceDisconnected,
     * so it is null whenever no binding is live.
     */
    private BlueToothService bluetoothService;

    private final ServiceConnection serviceConnection;

    /**
     * Last status passed to bleStatusChange; it starts at DISCONNECTED, so a first DISCONNECTED
     * event is suppressed.
     */
    private EnumBleStatus enumBleStatus = EnumBleStatus.DISCONNECTED;

    /**
     * Subscriber of the most recent write; onSendComplete completes it, and while it is null a
     * send-complete event notifies nobody.
     */
    private Subscriber<?> mWriteDataSubscriber = null;

    /**
     * Only builds the ServiceConnection and keeps the MAC address for onServiceConnected; nothing
     * connects until bleConnect binds the service.
     */
    protected BleDevice(Context context, final String macAddress) {
        this.context = context;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                bluetoothService = ((BlueToothService.LocalBinder) iBinder).getService();
                // A failed initialize is only logged, and connect is still attempted with the same
                // address.
                if (!bluetoothService.initialize()) {
                    Logger.e(TAG + " initialize fail");
                }
                bluetoothService.connect(macAddress);
                // The listener is set after connect is issued, so service events reach this object
                // only from this point on.
                bluetoothService.setiBleChange(new IBleChange() {
                    @Override
                    public void serviceDiscover() {
                        Logger.i(TAG + " 找到蓝牙服务,正在连接中");
                        // bleConnect has normally already set CONNECTING, so this usually produces
                        // no new emission.
                        bleStatusChange(EnumBleStatus.CONNECTING);
                    }

                    @Override
                    public void bleConnect() {
                        bleStatusChange(EnumBleStatus.CONNECTED);
                    }

                    @Override
                    public void disconnect() {
                        Logger.v(TAG + "disconnect被 触发");
                        bleStatusChange(EnumBleStatus.DISCONNECTED);
                    }

                    @Override
                    public void dataAvailable(byte[] data) {
                        if (data != null && data.length > 0) {
                            publishSubjectReceiveBleData.onNext(data);
                        }
                    }

                    @Override
                    public void onSendComplete() {
                        if (mWriteDataSubscriber != null) {
                            mWriteDataSubscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Logger.e(TAG + " " + errorMsg);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Logger.v(TAG + "onServiceDisconnected,componentName=" + componentName);
                // Losing the service ends the link: status becomes DISCONNECTED, and the cleared
                // reference makes bleDisconnect skip its service calls.
                bleStatusChange(EnumBleStatus.DISCONNECTED);
                bluetoothService = null;
            }
        };
    }

    @Override
    public void bleConnect() {
        try {
            // Tears down any previous binding first, so a repeated bleConnect does not leave two
            // bindings. Unbind errors are already caught inside bleDisconnect, so this catch
            // covers any other failure in it.
            bleDisconnect();
        } catch (Exception e) {
            Logger.w("蓝牙service 卸载失败，可能还没有启动，下面尝试启动。");
        }

        // Status moves to CONNECTING before the bind; CONNECTED arrives later from the service's
        // bleConnect callback.
        bleStatusChange(EnumBleStatus.CONNECTING);

        Intent intent = new Intent(context, BlueToothService.class);
        // BIND_AUTO_CREATE creates the service if needed, and the actual connect happens
        // asynchronously in onServiceConnected.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void bleDisconnect() {
        Logger.v(TAG + "调用 bleDisconnect方法");
        // DISCONNECTED is emitted only when a service is bound, so calling this on a fresh
        // instance changes no status.
        if (bluetoothService != null) {
            bleStatusChange(EnumBleStatus.DISCONNECTED);

            bluetoothService.disconnect();
            bluetoothService = null;
        }
        try {
            // unbindService throws when the connection is not bound, as on the first bleConnect,
            // hence the catch.
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            Logger.i(TAG + " 本错误可以忽略, 尝试卸载Service时发生错误:" + e);
        }
    }

    @Override
    public Observable<EnumBleStatus> getBleStatus() {
        return Observable.create(new Observable.OnSubscribe<EnumBleStatus>() {
            @Override
            public void call(final Subscriber<? super EnumBleStatus> subscriber) {
                // Each new subscriber gets the current status first and then every later
                // transition, because the PublishSubject does not replay.
                subscriber.onNext(enumBleStatus);
                publishSubBleStatus.subscribe(new Subscriber<EnumBleStatus>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(EnumBleStatus enumBleStatus) {
                        subscriber.onNext(enumBleStatus);
                    }
                });
            }
        });
    }

    @Override
    public Observable<byte[]> subscribeSubjects() {
        return publishSubjectReceiveBleData.asObservable();
    }

    private void bleStatusChange(EnumBleStatus newStatues) {
        Logger.v(TAG + " bleStatusChange,newStatues=" + newStatues);
        // Example: bleConnect sets CONNECTING, then serviceDiscover sends CONNECTING again; the
        // second call only logs.
        if (enumBleStatus != newStatues) {
            enumBleStatus = newStatues;
            publishSubBleStatus.onNext(newStatues);
        }
    }

    /**
     * 分包发送数据，每包最多BLE_MAX_LEN字节，包与包之间间隔3秒
     * 多于1包时，每包前加包头：
     * 0x05 & 0x00 & 当前包号 & 总包数 & 数据长度
     * @param tmpArray 要发送的数据
     * @return 全部数据发送完成时通知订阅者
     */
    @Override
    public Observable<byte[]> write(final byte[] tmpArray) {
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {

                // Delay in milliseconds between queuing consecutive packets.
                final int sendSpeed = 3 * 1000;

                // Payload size per packet: 235 bytes.
                int BLE_MAX_LEN = SmartLinkConstants.PACKAGE_BLUETOOTH_SIZE;

                // Packet count is length / 235 rounded up, so an exact multiple of 235 (e.g. 470
                // bytes) gives 2 full packets.
                final int count = (tmpArray.length + BLE_MAX_LEN - 1) / BLE_MAX_LEN;
                // Runs on the subscribing thread and sleeps before every packet after the first. A
                // 3-packet payload therefore blocks that thread about 6 s before startQueue runs.
                // An interrupt is only logged, and the packet is still queued.
                for (int i = 0; i < count; i++) {
                    if (i > 0) {
                        try {
                            Thread.sleep(sendSpeed);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A single packet is the whole array, sent unchanged without a header. An
                    // empty array gives count 0, so nothing is queued, but startQueue still runs.
                    byte[] tmpSmallArray = tmpArray;
                    //如果大于1包,需要加包头
                    if (count > 1) {
                        // Example with 500 bytes: count is 3, i=0 and i=1 take 235 bytes each, and
                        // i=2 takes 500 - 470 = 30.
                        int byteArrayLength;
                        //每包数据长度BLE_MAX_LEN
                        //非最后一包
                        byteArrayLength = tmpArray.length - BLE_MAX_LEN * i > BLE_MAX_LEN
                                ? BLE_MAX_LEN
                                //最后一包
                                : tmpArray.length - BLE_MAX_LEN * i;

                        // The index, count and length are cast to byte, so only their low 8 bits
                        // are sent; a full 235-byte packet has length byte 0xEB.
                        tmpSmallArray = ByteArrayUtils.concat(
                                new byte[]{0x05, 0x00, (byte) i, (byte) count, (byte) byteArrayLength},
                                ByteArrayUtils.subBytes(tmpArray, BLE_MAX_LEN * i, byteArrayLength));
                    }
                    Logger.i(TAG + " 发第" + i + "个数据包,长度" + tmpSmallArray.length + ":" + HexUtils.bytesToHexString(tmpSmallArray));
                    bluetoothService.pushQueue(tmpSmallArray);
                }
                // The loop only queued the packets; transmission starts here, and the service's
                // onSendComplete later completes the subscriber stored below.
                bluetoothService.startQueue();
                //保存订阅者，发送完成后在onSendComplete中通知
                mWriteDataSubscriber = subscriber;
            }
        });
    }

}
