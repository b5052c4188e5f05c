/*
 * Runs the device-discovery and registration steps shared by send-package smart-link
 * configurations. startConfig can start a background UDP listener on LOCAL_UDP_PORT. When a module
 * datagram arrives, the listener stores the sender's IP and MAC address and stops discovery. It
 * then calls connectGateway, which sends an AES-encrypted settings payload to the module over TCP
 * and reads back hardware bytes. Those bytes become a PrdDevices record, and bind retries
 * registering it every five seconds. The listener thread, stopConfig and the bind timer coordinate
 * only through the shared fields ip, moduleMacAddress, udpReceiveLoop, wifiConfigLoop and
 * discoveryLoop.
 */
package com.cn.sylaren.iot.android.smartlink.factory.sendpackage;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.constants.EnumSmartLinkVer;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.entity.ModuleNetInfo;
import com.cn.sylaren.iot.android.smartlink.factory.BaseSmartLinkConfig;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.broadcast.UdpBroadcastConfig;
import com.cn.sylaren.iot.android.smartlink.utils.LocalUtil;
import com.cn.sylaren.iot.android.smartlink.utils.SocketUtils;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.iot.info.sdk.http.PrdDevicesV2Utils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseSendPackage  extends BaseSmartLinkConfig {

    private final String TAG =  BaseSendPackage.class.getSimpleName();

    /**
     * The module's address, taken from the source of its UDP datagram; connectGateway uses it as
     * the TCP target.
     */
    protected String ip;

    protected ThreadPoolExecutor broadcastThread;

    /**
     * Keeps the receive loop running; startListen sets it true, and it is cleared after a module
     * is handled or by stopConfig.
     */
    protected boolean udpReceiveLoop;

    /**
     * Maximum number of bind attempts; with a one-second delay and a five-second period, attempts
     * start at about 1, 6, … 46 seconds, provided each callback returns before the next tick.
     */
    static final int BIND_ERROR_LIMIT = 10;

    public BaseSendPackage(Context context) {
        super(context);
    }

    @Override
    public void startConfig() {
        super.startConfig();

        this.udpReceiveLoop = false;

        // The listener runs on its own executor, so startConfig returns without waiting for a
        // module.
        if (this.enableUdpListener) {

            // 开始接收模块发来的MAC地址UDP数据
            waitModuleUdpData();
        }
    }

    @Override
    public void stopConfig() {
        super.stopConfig();
        Logger.i(TAG + "调用停止的函数:" + this.getClass().getSimpleName());

        // If no configuration is active there are no flags to clear.
        if(!this.wifiConfigLoop){
            return;
        }

        // Clearing these flags ends the receive loop within about one second, because that loop
        // rechecks udpReceiveLoop and wifiConfigLoop after every one-second receive timeout.
        Runnable mRunnable =new Runnable() {
            @Override
            public void run() {
                wifiConfigLoop = false;
                udpReceiveLoop = false;
                discoveryLoop = false;
            }
        };
        //初始化主要参数
        int sizeCore =1;//核心池大小
        int sizeMax = 1;//线程池最大容量大小
        int keepAliveTime = 1;//线程池空闲时间
        TimeUnit unit = TimeUnit.SECONDS;//时间单位 //创建一个缓冲等待队列
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(50);
        // A single worker runs the one task; AbortPolicy would reject a task only when the 50-slot
        // queue is full.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(sizeCore, sizeMax, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        executor.execute(mRunnable);

    }

    /**
     * Static, so one counter is shared by every instance; each bind call resets it and callbacks
     * advance it.
     */
    static int bindLoop = 0;

    /**
     * 绑定设备
     *
     * @param prdDevices
     */

    @Override
    public void bind(final String authorization, final PrdDevices prdDevices) {

        bindLoop = 0;

        //****************ScheduledThreadPoolExecutor用法********************/
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // HTTP binding is asynchronous, so each tick only fires a request and the counter moves
        // when the callback runs, not when the tick ends.
        executor.scheduleAtFixedRate(() -> {
            Logger.i("调用绑定接口第 " + bindLoop + " 次");

            // Once the counter reaches the limit, the next tick shuts the timer down.
            if (bindLoop < BIND_ERROR_LIMIT) {

                PrdDevicesV2Utils.bind(authorization, prdDevices, new IHttpCallback() {
                    @Override
                    public void success(JSONObject data) {
                        Logger.i("绑定接口返回值");
                        Logger.i(data.toJSONString());
                        if (data.getBoolean(EnumConfigKey.success.name())) {
                            smartLinkListener.onBindSuccess(data);

                            // Setting the counter to the limit stops further requests even if a
                            // tick is already queued; shutdown cancels the periodic task.
                            bindLoop = BIND_ERROR_LIMIT;

                            executor.shutdown();
                        }else {
                            // A reply that arrives but has success=false is reported on every
                            // attempt, unlike transport errors below.
                            smartLinkListener.onError(data);
                            bindLoop++;
                        }
                    }

                    @Override
                    public void error(JSONObject error) {
                        Logger.e("注册失败，返回值:" + error);
                        JSONObject result = generateResult("绑定失败", EnumConfigStep.bind);
                        result.put(EnumConfigKey.data.toString(), error);
                        // Transport errors are reported only on the last attempt; for example,
                        // with bindLoop at 9, 9 >= 9 triggers onError and the counter then becomes
                        // 10.
                        if (bindLoop >= BIND_ERROR_LIMIT - 1) {// 最后一次绑定也失败
                            smartLinkListener.onError(result);
                        }
                        bindLoop++;
                    }
                });
            }else{
                executor.shutdown();
            }
        }, 1, 5, TimeUnit.SECONDS);
    }


    @Override
    public void connectGateway() {

        JSONObject json = new JSONObject();
        // The onekey value is overwritten at once: the branch leaves broadcast for
        // UdpBroadcastConfig instances and multicast for every other subclass.
        json.put(EnumConfigKey.configType.toString(), EnumConfigType.onekey);
        if (this instanceof UdpBroadcastConfig) {
            json.put(EnumConfigKey.configType.toString(), EnumConfigType.broadcast);
        } else {
            json.put(EnumConfigKey.configType.toString(), EnumConfigType.multicast);
        }
        // try-with-resources closes the socket; an IOException from connecting or exchanging data
        // is reported as a discovery error in the outer catch.
        try (SocketUtils socketUtils = new SocketUtils(ip, SmartLinkConstants.FIX_MODULE_TCP_PORT)) {
             json.put(EnumConfigKey.msg.toString(), "连接模块成功，准备收发数据");

            // Hand-built JSON; upcmd is inserted without quotes, so LocalUtil.getUpCmd supplies a
            // raw JSON value.
            String sendHwInfo = "{\"key\":\"" +  accessKey + "\",\"iv\":\"" +  accessIv + "\",\"server\":\"" + InfoCloudConstants.CONROL_URL + "\",\"upcmd\":" + LocalUtil.getUpCmd() + ",\"infoServer\":\"" + InfoCloudConstants.INFO_URL + "\"}";

            // The AES key and IV for this channel are assembled at runtime from fixed fragments
            // and LocalUtil.analysis results.
            String localKey = "92h" + "2" + "893#(" + LocalUtil.analysis("$") + LocalUtil.analysis("*") + "unk" + LocalUtil.analysis("q") + "q";
            String localIv = "va3*&f2" + LocalUtil.analysis("n") + LocalUtil.analysis("j") + LocalUtil.analysis("n") + LocalUtil.analysis("o") + LocalUtil.analysis("h") + "e" + LocalUtil.analysis("h") + "oi";

            // Encrypts the payload, sends it, reads the module's reply and closes the connection
            // in one call.
            byte[] responseHwInfo = socketUtils.sendAndReadAndClose(AesUtils.aesEncrypt(sendHwInfo.getBytes(), localKey, localIv));

            if (null == responseHwInfo) {

                Logger.w("从模块获取到的硬件信息为空.");

                // Five zero bytes keep indexes 1–4 valid, so every hardware field becomes "0".
                responseHwInfo = new byte[]{0, 0, 0, 0, 0};
            }

            json.put(EnumConfigKey.step.toString(), EnumConfigStep.discovery);
            json.put(EnumConfigKey.msg.name(), this.getClass().getSimpleName() + "收到模块消息");

            // Stops this instance's discovery and broadcasts the class name so other configuration
            // methods stop searching too.
            this.discoveryLoop = false;
            Logger.i("广播配网 " + this.getClass().getSimpleName() + " 通知其它配网方式停止发现");
            // 发广播，通知其他配网方式停止发现设备
            Intent intent = new Intent(SmartLinkConstants.BROADCAST_DISCOVER);
            intent.putExtra(SmartLinkConstants.BROADCAST_DISCOVER_KEY, this.getClass().getSimpleName());
            context.sendBroadcast(intent);

            // Any exception from here on is only logged; a reply shorter than five bytes throws at
            // responseHwInfo[4], so neither discovery nor bind is reported.
            try {
                PrdDevices prd = new PrdDevices();
                prd.setMacAddr(this.moduleMacAddress);
                // Bytes are signed: a reply of [x, 3, 1, 2, 0xC8] gives platform id "3", model
                // high "1", model low "2" and version "-56".
                prd.setPcbPlatformId(String.valueOf(responseHwInfo[1]));
                prd.setPcbPlatformModelHigh(String.valueOf(responseHwInfo[2]));
                prd.setPcbPlatformModelLow(String.valueOf(responseHwInfo[3]));
                prd.setPcbPlatformModelVersion(String.valueOf(responseHwInfo[4]));
                prd.setVer(EnumSmartLinkVer.VER1_2.getValue());
                prd.setAccessIv( accessIv);
                prd.setAccessKey( accessKey);
                prd.setModelId(this.modelId);

                json.put(EnumConfigKey.data.name(), JSONObject.toJSON(prd));

                // Compares the simple class name, ignoring case; the config type is stored on the
                // record as the enum ordinal.
                if ("UdpBroadcastConfig".equalsIgnoreCase(this.getClass().getSimpleName())) {
                    json.put(EnumConfigKey.configType.name(), EnumConfigType.broadcast);
                    prd.setConfigType(EnumConfigType.broadcast.ordinal());
                } else {
                    json.put(EnumConfigKey.configType.name(), EnumConfigType.multicast);
                    prd.setConfigType(EnumConfigType.multicast.ordinal());
                }

                // The listener hears of the discovery before bind starts, and bind returns at once
                // because it only schedules the retries.
                this.smartLinkListener.onDiscoverySuccess(json);

                Logger.i("发现设备，进入绑定流程");
                this.bind(this.authorization, prd);
            } catch (Exception e) {
                Logger.e(e.toString());
            }

        } catch (IOException e) {
            json.put(EnumConfigKey.step.toString(), EnumConfigStep.discovery);
            json.put(EnumConfigKey.msg.toString(), "连接模块失败");
            this.smartLinkListener.onError(json);
            Logger.e("与模块建立TCP通讯失败,ip=" + ip+ " error: " + e.toString());
        }
    }

    /**
     * 监听UDP
     */
    void waitModuleUdpData() {
        // A one-thread executor runs the receiver; shutdown right after execute still lets the
        // queued task finish, then the thread exits.
        int sizeCore =1;//核心池大小
        int sizeMax = 1;//线程池最大容量大小
        int keepAliveTime = 1;//线程池空闲时间
        TimeUnit unit = TimeUnit.SECONDS;//时间单位 //创建一个缓冲等待队列
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(50);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(sizeCore, sizeMax, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        // requireNonNull throws if the Wi-Fi service is unavailable, so no listener starts.
        executor.execute(new UdpReceiveData((WifiManager) Objects.requireNonNull(this.context.getSystemService(Context.WIFI_SERVICE))));
        executor.shutdown();// 监听结束后线程退出
    }

    class UdpReceiveData implements Runnable {
        /**
         * On Android, Wi-Fi may drop broadcast and multicast packets unless a MulticastLock is
         * held; here it is held around each receive.
         */
        private final WifiManager.MulticastLock lock;

        UdpReceiveData(WifiManager manager) {
            this.lock = manager.createMulticastLock("UDPwifi");
        }

        void startListen() {
            // UDP监听模块发来的mac等信息
            Logger.v("UDP监听模块发来的mac等信息 65534");
            // Datagrams longer than 100 bytes are truncated to the buffer size.
            byte[] message = new byte[100];

            udpReceiveLoop = true;
            try (DatagramSocket socket = new DatagramSocket(SmartLinkConstants.LOCAL_UDP_PORT)) {
                // 允许接收广播
                socket.setBroadcast(true);

                // The one-second timeout lets the loop recheck its flags so stopConfig can end it.
                socket.setSoTimeout(1000);

                DatagramPacket packet = new DatagramPacket(message, message.length);
                try {
                    while (udpReceiveLoop && wifiConfigLoop) {
                        // The lock is reference-counted by default, so each acquire is paired with
                        // a release on timeout or success.
                        this.lock.acquire();
                        try {
                            socket.receive(packet);

                            final int dataLength = packet.getLength();
                            Logger.v("接收到的UDP广播数据:" + HexUtils.bytesToHexString(packet.getData()));

                            // Only the received length is parsed, not the whole buffer.
                            ModuleNetInfo info = ModuleNetInfo.parse(packet.getData(), 0, dataLength);
                            info.setIp(packet.getAddress().getHostAddress());
                            ip = info.getIp();
                            moduleMacAddress = info.getMac();

                            // connectGateway runs synchronously on this listener thread, including
                            // the TCP exchange.
                            stopDiscover();

                            connectGateway();

                            // Listening stops, but wifiConfigLoop stays true so that a later
                            // stopConfig passes its guard and clears the other flags.
                            udpReceiveLoop = false;
                            wifiConfigLoop = true;

                            this.lock.release();
                            break;
                        } catch (SocketTimeoutException ex) {
                            this.lock.release();
                            continue;
                        }
                    }
                } catch (IOException e) {
                    // Any other I/O failure while receiving ends configuration, reported as a port
                    // error when a listener exists.
                    if (smartLinkListener == null) {
                        Logger.e("cant callback when config io exception because listener is null");
                    } else {
                        wifiConfigLoop = false;
                        smartLinkListener.onError(generateResult("ERROR_PORT_IN_USE", EnumConfigStep.discovery));
                    }
                    Logger.e(e.toString());
                }
            } catch (SocketException e) {
                // The socket cannot be created, for example because the local port is already
                // bound.
                wifiConfigLoop = false;
                smartLinkListener.onError(generateResult("ERROR_PORT_IN_USE", EnumConfigStep.discovery));
                Logger.e(e.toString());
            }
        }

        @Override
        public void run() {
            this.startListen();
        }
    }
}
