/*
 * Android service that, on each start, registers a listener on the NettyClient singleton and
 * connects on a background thread. Status changes and received messages become JSON strings sent
 * as permission-protected broadcasts. Received content is hex-encoded and then either broadcast as
 * OTA data or decoded against the stored device description. In that decoding, RELOGIN triggers a
 * disconnect and HEARTBEAT is dropped. Destroying the service zeroes the reconnect count and
 * disconnects, and binding hands out a local binder exposing the service instance.
 */
package com.cn.sylaren.iot.android.smartsocket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumConnectStatus;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumReturnState;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyListener;
import com.cn.sylaren.iot.control.smartsocket.netty.WhrNettyException;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrHexDataAnalysis;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.orhanobut.logger.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Service创建一个用来连接
 */

public class NettyService extends Service {

    //Tlv固定ota长度 3b type length value
    static final int OTA_VERSION_LENGTH = 6;

    /**
     * The same binder instance is returned to every bind.
     */
    private LocalBinder binder = new LocalBinder();

    public void setListener() {
        NettyClient.getInstance().setNettyListener(new NettyListener() {
            @Override
            public void onServiceStatusConnectChanged(EnumConnectStatus statusCode) {
                // Any status other than these four produces no broadcast.
                if (statusCode == EnumConnectStatus.STATUS_CONNECT_CLOSED) {
                    broadcast("{\"action\":\"closed\"}");
                } else if (statusCode == EnumConnectStatus.STATUS_CONNECT_ERROR) {
                    broadcast("{\"action\":\"connect\",\"result\":false}");
                } else if (statusCode == EnumConnectStatus.STATUS_CONNECT_SUCCESS) {
                    broadcast("{\"action\":\"connect\",\"result\":true}");
                } else if (statusCode == EnumConnectStatus.STATUS_NEVER_RETRY) {
                    broadcast("{\"action\":\"neverReconnect\"}");
                }
            }

            @Override
            public void onMessageResponse(WhrSocketMessage socketMessage) {

                // 单字节为状态(如重新登录),其余按 类型;mac;数据 组合后解析
                byte[] bytes = socketMessage.getContent().length == 1 ? socketMessage.getContent()
                        : WhrEncryptUtils.combinMacCommand(EnumDataVersion.DEVICEV1.getValue(), socketMessage.getHeader().getMacAddress(), socketMessage.getContent());
                String message = HexUtils.bytesToHexString(bytes);

                // Without a target the message is only logged, because decoding needs the
                // receive rules of the device description that setTarget stored.
                if (NettyClient.getInstance().getReceiveObj() == null) {
                    Logger.d("message:" + message);
                    Logger.e("没有指定的目标设备");
                } else {
                    JSONObject description = NettyClient.getInstance().getReceiveObj();
                    if (description == null) {
                        Logger.e("DeviceDescription is null");
                        return;
                    }
                    if (message == null) {
                        Logger.e("Message为空");
                        return;
                    }
                    Logger.d("Description="+description);
                    Logger.d("hex="+message);
                    JSONObject result;
                    //如果第三位字段指定的OTA长度6则推送OTA信息
                    String[] fields = message.split("3b");
                    if (fields.length > 2 && fields[2].length() == OTA_VERSION_LENGTH) {
                        result = new JSONObject();
                        result.put("action", "receive");
                        result.put("result",true);
                        result.put("data",null);
                        result.put("hex", message);
                        broadcast(result.toJSONString());
                    } else {
                        // Decoding uses the raw bytes, not the hex string; a null result is
                        // reported as a failed receive.
                        JSONObject decrypt = WhrHexDataAnalysis.analysisAfterDecryptedState(description, bytes);
                        if (decrypt == null) {
                            broadcast("{\"action\":\"receive\",\"result\":false}");
                            Logger.e("data analysis result is null , data=" + message);
                        } else {
                            //数据解析后检测状态:判断是否属于特定状态
                            String state = decrypt.getString("state");
                            Logger.d("MESSAGE FROM SERVER STATE=" + state);
                            if (state != null) {
                                //判断是否需要重连
                                if (state.equals(EnumReturnState.RELOGIN.name())) {
                                    Logger.d("RELOGIN message");
                                    //需要重连 ->断开连接
                                    NettyClient.getInstance().disconnect();
                                } else if (state.equals(EnumReturnState.HEARTBEAT.name())) {
                                    //丢弃 不需要继续执行
                                    Logger.d("HEARTBEAT,discard");
                                    // A HEARTBEAT returns before any broadcast, so receivers never
                                    // see heartbeats.
                                    return;
                                }
                            }
                            //反馈普通数据回调
                            JSONObject object = new JSONObject();
                            object.put("action", "receive");
                            object.put("result", true);
                            object.put("data", decrypt);
                            object.put("hex", message);
                            String jsonString = object.toJSONString();
                            broadcast(jsonString);
                            Logger.d(jsonString);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The listener is set before connecting so the first status change is already broadcast;
        // each start replaces the listener and launches another connect.
        setListener();
        connect();
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start arrives.
        return START_NOT_STICKY;
    }

    /**
     * Each call makes a new single-thread pool, so the TLS parameters are set before connect on
     * that same worker thread; the pool ends once that task is done.
     */
    private void connect() {
        ThreadFactory callRunnerThreads = new ThreadFactoryBuilder().setNameFormat("thread-call-runner-%d").build();
        ThreadPoolExecutor connectPool = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                callRunnerThreads
        );
        connectPool.execute(() -> {
            // TLS parameters are set on the worker thread just before connect, so they are in
            // place for this connection attempt.
            NettyClient.getInstance().setTlsParams(BroadCastConstants.CLIENT_CERT_FILE, BroadCastConstants.CLIENT_CERT_TRUST, BroadCastConstants.CLIENT_STORE_PASS, BroadCastConstants.CLIENT_KEY_PASS);
            try {
                NettyClient.getInstance().connect();//连接服务器
            } catch (WhrNettyException e) {
                Logger.e(e.toString());
            }
        });
        // shutdown does not block; the queued connect task still runs, and the thread ends
        // afterwards.
        connectPool.shutdown();
    }

    private void broadcast(String message) {
        Intent intent = new Intent(BroadCastConstants.ACTION_BROADCAST);
        // With a null message, the broadcast is sent without the extra.
        if (message != null) {
            intent.putExtra(BroadCastConstants.BROAD_KEY, message);
        }
        intent.setAction(BroadCastConstants.ACTION_BROADCAST);
        // Only receivers holding this permission get the broadcast.
        sendBroadcast(intent, BroadCastConstants.PERMISSION);
    }

    @Override
    public void onDestroy() {
        // The reconnect count is zeroed before disconnecting.
        NettyClient.getInstance().setReconnectNum(0);
        NettyClient.getInstance().disconnect();
        super.onDestroy();
    }

   // ===========================Service connect ===========================//

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        LocalBinder() {}

        public NettyService getService(){
            // Returns the outer instance, so clients bound in the same process can call the
            // service directly.
            return NettyService.this;
        }
    }
}
